/*
 * Shows the user's locally stored favourite videos, audios and texts as three swipeable list pages
 * under three tab headers, with a cursor image that slides to the selected tab. Each list is read
 * from DBManager in reverse stored order and reloaded on every resume; tapping an item opens its
 * detail screen. A long press asks for confirmation, shows a loading dialog and starts a
 * one-second CountDownTimer whose finish sends a GET unfavour request. Only when the server
 * answers CODE 0 is the row deleted locally and that page rebuilt; the pager adapter returns
 * POSITION_NONE, so each notifyDataSetChanged re-adds all three pages.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.widget.UnfavorDialog;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreAudio;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreText;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreVideo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User_favorActivity extends Activity {

	private ViewPager mPager;// 页卡内容
	private List<View> listViews; // Tab页面列表
	private TextView t1, t2, t3;// 页卡头标
	private ImageView cursor;// 动画图片
	private int offset = 0;// 动画图片偏移量
	private int bmpW;// 动画图片宽度
	/**
	 * Read and then overwritten by onPageSelected to pick where the next slide starts.
	 */
	private int currIndex = 0;// 当前页卡编号

	/**
	 * Favourites in the order DBManager returns them; videos, audios and texts hold the same items
	 * reversed, and those are what the adapters and click handlers index by position.
	 */
	private ArrayList<Video> favorvideos;
	private ArrayList<MyAudio> favoraudios;
	private ArrayList<Text> favortexts;

	private DBManager mgr;

	private ListView listView1;
	private ListView listView2;
	private ListView listView3;

	/**
	 * These display lists stay the same objects for the life of the screen: each refresh clears
	 * and refills them, then hands them to a new adapter.
	 */
	private ArrayList<Video> videos;
	private ArrayList<MyAudio> audios;
	private ArrayList<Text> texts;

	/**
	 * Replaced by a new adapter on each refresh rather than notified of changes.
	 */
	private BaseAdapter adapter1;
	private BaseAdapter adapter2;
	private BaseAdapter adapter3;

	private ImageButton user_favor_back;
	
	/**
	 * Loading dialog shown from confirmation until the timer fires; it is hidden rather than
	 * dismissed, so later unfavours reuse it.
	 */
	private Dialog mydialog;
	// the confirmed unfavour waiting to be sent; dropped if the screen goes first
	private CountDownTimer timeCount;

	/**
	 * Wraps listViews itself, so replacing entries in listViews changes what the pager shows after
	 * notifyDataSetChanged.
	 */
	private MyPagerAdapter myPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_favor_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,

		R.layout.title_user_favor);

		MyApplication.addActivity(this);

		user_favor_back = (ImageButton) findViewById(R.id.user_favor_back);

		// Opened here and closed in onDestroy; every list load and local delete goes through it.
		mgr = new DBManager(this);

		mydialog = Config.createLoadingDialog(this, "正在取消收藏..");
		// Order matters: InitImageView must set offset and bmpW before InitViewPager builds
		// MyOnPageChangeListener, whose fields read them at construction, and InitViewPager must
		// assign the three ListViews before the listeners below use them.
		InitTextView();
		InitImageView();
		InitViewPager();

		user_favor_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Positions index the reversed display list, so if DBManager returns [A, B, C], position 0
		// opens C.
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Video video = videos.get(position);
				Intent intent = new Intent(User_favorActivity.this,
						Video_detailActivity.class);
				intent.putExtra("video_id", video.getVideo_id());
				startActivity(intent);
			}
		});
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MyAudio audio = audios.get(position);
				Intent intent = new Intent(User_favorActivity.this,
						Audio_detailActivity.class);
				intent.putExtra("audio_id", audio.getAudio_id());
				startActivity(intent);
			}
		});
		listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Text text = texts.get(position);
				Intent intent = new Intent(User_favorActivity.this,
						Book_detailActivity.class);
				intent.putExtra("text_id", text.getText_id());
				startActivity(intent);
			}
		});
		// Returning true consumes the long press, so the item click listener does not also open
		// the detail screen.
		listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The item is captured now, so a refresh before confirmation still unfavours the
				// item that was pressed.
				final Video video = videos.get(position);
				final UnfavorDialog dialog = new UnfavorDialog(User_favorActivity.this, R.style.MyDialog,"是否取消收藏?");
				dialog.setOnPositiveListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mydialog.show();
						// Interval equals duration and onTick does nothing, so this is a single
						// one-second delay before the request is sent.
						timeCount = new TimeCount1(1000, 1000, video).start();
						dialog.dismiss();
					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
		});

		listView2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Same confirmation flow as the video list, routed to TimeCount2 and unfavorAudio.
				final MyAudio audio = audios.get(position);
				final UnfavorDialog dialog = new UnfavorDialog(User_favorActivity.this, R.style.MyDialog,"是否取消收藏");
				dialog.setOnPositiveListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mydialog.show();
						timeCount = new TimeCount2(1000, 1000, audio).start();
						dialog.dismiss();
					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
		});

		listView3.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Same confirmation flow again, routed to TimeCount3 and unfavorText.
				final Text text = texts.get(position);
				final UnfavorDialog dialog = new UnfavorDialog(User_favorActivity.this, R.style.MyDialog,"是否取消收藏?");
				dialog.setOnPositiveListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mydialog.show();
						timeCount = new TimeCount3(1000, 1000, text).start();
						dialog.dismiss();
					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
		});
	}
	/**
	 * 头标切换初始化
	 */
	private void InitTextView() {
		t1 = (TextView) findViewById(R.id.favor_text1);
		t2 = (TextView) findViewById(R.id.favor_text2);
		t3 = (TextView) findViewById(R.id.favor_text3);
		// Each header's index matches its page position, so tapping the third header selects the
		// text page and triggers onPageSelected.
		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		t3.setOnClickListener(new MyOnClickListener(2));
	}

	/**
	 * Viewpager初始化
	 */
	private void InitViewPager() {

		mPager = (ViewPager) findViewById(R.id.favor_vpager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		View view1 = mInflater.inflate(R.layout.vpager_lay1, null);

		listView1 = (ListView) view1.findViewById(R.id.vpager_listview1);

		View view2 = mInflater.inflate(R.layout.vpager_lay2, null);

		listView2 = (ListView) view2.findViewById(R.id.vpager_listview2);

		View view3 = mInflater.inflate(R.layout.vpager_lay3, null);

		listView3 = (ListView) view3.findViewById(R.id.vpager_listview3);

		// Each load is reversed into a fresh display list below, so the last stored favourite is
		// shown first.
		favorvideos = mgr.getfavorVideo();
		favoraudios = mgr.getfavorAudios();
		favortexts = mgr.getfavorTexts();

		videos = new ArrayList<Video>();
		audios = new ArrayList<MyAudio>();
		texts = new ArrayList<Text>();

		for (int i = favorvideos.size() - 1; i >= 0; i--) {
			videos.add(favorvideos.get(i));
		}
		for(int i = favoraudios.size() - 1; i >= 0;i--){
			audios.add(favoraudios.get(i));
		}
		for (int i = favortexts.size() - 1; i >= 0; i--) {
			texts.add(favortexts.get(i));
		}

		adapter1 = new Adapter_ListView_moreVideo(videos, this);
		adapter2 = new Adapter_ListView_moreAudio(audios, this);
		adapter3 = new Adapter_ListView_moreText(texts, this);

		listView1.setAdapter(adapter1);
		listView2.setAdapter(adapter2);
		listView3.setAdapter(adapter3);

		// The ListViews themselves are the pages, not the inflated layouts around them; indices 0,
		// 1 and 2 are videos, audios and texts, and updateData and the unfavour callbacks rely on
		// that order.
		listViews.add(listView1);
		listViews.add(listView2);
		listViews.add(listView3);

		myPagerAdapter = new MyPagerAdapter(listViews);
		mPager.setAdapter(myPagerAdapter);
		mPager.setCurrentItem(0);
		// Created after InitImageView has set offset and bmpW, which the listener's fields
		// capture.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 初始化动画
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.favor_cursor);
		// bmpW is the cursor drawable's bitmap width in pixels; the bitmap is decoded only to
		// measure it.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor)
				.getWidth();
		/* 获取分辨率宽度 */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the cursor within the first third of the screen: a 1080-pixel-wide screen and a
		// 60-pixel cursor give (360 - 60) / 2 = 150.
		offset = (screenW / 3 - bmpW) / 2;
		Matrix matrix = new Matrix();
		// The cursor's start position is set through its image matrix; the slide animations move
		// it relative to this.
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Only switches the page; the cursor is moved by the page change listener that this
			// triggers.
			mPager.setCurrentItem(index);
		}
	};

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * With offset 150 and bmpW 60, one is 360, a third of a 1080-pixel screen, and two is 720;
		 * both are fixed when the listener is created.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// Takes the slide's start from the tab being left (currIndex) and its end from the tab
			// being entered.
			switch (position) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			}

			// Updated before the animation starts, so the next selection slides from this tab.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			// Each slide lasts 300 ms.
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The push SDK is resumed and paused only when MyApplication.CPU_ABI is neither x86 nor
		// x86_64; onPause uses the same test, so the calls stay paired.
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(this);
		}
		
		// Reloads all three lists from the database on every resume, including the first one right
		// after onCreate, so changes made to the favourites tables while the screen was away show
		// on return.
		updateData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending requests are cancelled through MyApplication whenever the screen stops, not only
		// when it is destroyed.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.cancelPendingRequests();
		// Stops a confirmed unfavour whose delay has not yet run out, so no request is queued
		// after the screen is gone.
		if (timeCount != null) {
			timeCount.cancel();
		}
		mgr.closeDB();
	}

	/**
	 * Rebuilds each page the same way: clear the display list, reload from the database, refill in
	 * reverse, attach a new adapter and put the ListView back at its own index. The
	 * remove-then-add pair keeps listViews at three entries in the same order, and
	 * notifyDataSetChanged with POSITION_NONE makes the pager remove and re-add every page.
	 */
	private void updateData() {

		videos.clear();
		favorvideos = mgr.getfavorVideo();
		for (int i = favorvideos.size() - 1; i >= 0; i--) {
			videos.add(favorvideos.get(i));
		}
		adapter1 = new Adapter_ListView_moreVideo(videos, this);
		listView1.setAdapter(adapter1);
		listViews.remove(0);
		listViews.add(0, listView1);

		favoraudios = mgr.getfavorAudios();
		audios.clear();
		for (int i = favoraudios.size() - 1; i >= 0; i--) {
			audios.add(favoraudios.get(i));
		}
		adapter2 = new Adapter_ListView_moreAudio(audios, this);
		listView2.setAdapter(adapter2);
		listViews.remove(1);
		listViews.add(1, listView2);

		favortexts = mgr.getfavorTexts();
		texts.clear();
		for (int i = favortexts.size() - 1; i >= 0; i--) {
			texts.add(favortexts.get(i));
		}
		adapter3 = new Adapter_ListView_moreText(texts, this);
		listView3.setAdapter(adapter3);
		listViews.remove(2);
		listViews.add(2, listView3);

		myPagerAdapter.notifyDataSetChanged();

	}

	/**
	 * Sends the unfavour request for one video and, on success, updates the local favourites. The
	 * JSON is built by string concatenation from the cached session id, the video id and the
	 * cached user id, each quoted as a string; only spaces are then percent-encoded before the
	 * query is appended to the endpoint.
	 */
	private void unfavorVideo(final Video video) {

		String Json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_unfavor_video\",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(this)
				+ "\",\"video_id\":"
				+ "\""
				+ video.getVideo_id()
				+ "\""
				+ ",\"user_id\":"
				+ "\""
				+ Config.getCacheUser_id(this) + "\"}}";

		String sig = "fa";

		String needjoinurl = "json=" + Json + "&sig=" + sig;
		String strurl = needjoinurl.replaceAll(" ", "%20");

		String baseurl = "https://api.service.example:8080/backend/api.php?" + strurl;

		// Volley delivers both listeners on the main thread, so they can touch the views and show
		// toasts directly.
		StringRequest request = new StringRequest(Request.Method.GET, baseurl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						Log.i("result2", ">>>>>>>>>>>>>" + result.toString());
						try {
							JSONObject jsonobj = new JSONObject(
									result.toString());

							// getInt throws JSONException when CODE is missing or not numeric,
							// which leads to the parse-failure toast below.
							int CODE = jsonobj.getInt("CODE");

							if (CODE == 0) {
								Toast.makeText(User_favorActivity.this,
										"取消收藏视频成功", Toast.LENGTH_SHORT).show();
								// The local row is deleted only after the server reports CODE 0;
								// on any other result the list is left as it was.
								mgr.deletefavorVideo(video);
								videos.clear();
								favorvideos = mgr.getfavorVideo();
								for(int i = favorvideos.size()-1;i>=0;i--){
									videos.add(favorvideos.get(i));
								}
								adapter1 = new Adapter_ListView_moreVideo(videos,User_favorActivity.this);
								listView1.setAdapter(adapter1);
								
								// Putting the same ListView back at index 0 keeps the page order,
								// and the notify call below re-adds the page with the new adapter.
								listViews.remove(0);
								listViews.add(0, listView1);
								myPagerAdapter.notifyDataSetChanged();
							}

							else if (CODE == 1005) {
								// CODE 1005 opens the login screen without finishing this one, so
								// coming back lands here and onResume reloads the lists.
								Toast.makeText(User_favorActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT)
										.show();
								Intent intent = new Intent(
										User_favorActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else
								Toast.makeText(User_favorActivity.this,
										"取消收藏视频失败", Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(User_favorActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(User_favorActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
					}
				});
		// Queued through MyApplication together with this activity; cancelPendingRequests runs in
		// onStop and onDestroy.
		MyApplication.addToRequestQueue(request, User_favorActivity.this);
	}
	/**
	 * Same request building and response handling as unfavorVideo, with the audio controller and
	 * audio id; success rebuilds page 1.
	 */
	private void unfavorAudio(final MyAudio audio) {

		String Json = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_unfavor_audio\",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(this)
				+ "\",\"audio_id\":"
				+ "\""
				+ audio.getAudio_id()
				+ "\""
				+ ",\"user_id\":"
				+ "\""
				+ Config.getCacheUser_id(this) + "\"}}";

		String sig = "fa";

		String needjoinurl = "json=" + Json + "&sig=" + sig;
		String strurl = needjoinurl.replaceAll(" ", "%20");

		String baseurl = "https://api.service.example:8080/backend/api.php?" + strurl;

		StringRequest request = new StringRequest(Request.Method.GET, baseurl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						try {
							JSONObject jsonobj = new JSONObject(
									result.toString());

							int CODE = jsonobj.getInt("CODE");

							if (CODE == 0) {
								Toast.makeText(User_favorActivity.this,
										"取消收藏音频成功", Toast.LENGTH_SHORT).show();
								mgr.deletefavorAudio(audio);
								favoraudios = mgr.getfavorAudios();
								audios.clear();
								for(int i = favoraudios.size()-1;i>=0;i--){
									audios.add(favoraudios.get(i));
								}
								adapter2 = new Adapter_ListView_moreAudio(audios,User_favorActivity.this);
								listView2.setAdapter(adapter2);
								
								listViews.remove(1);
								listViews.add(1, listView2);
								myPagerAdapter.notifyDataSetChanged();
							}

							else if (CODE == 1005) {
								Toast.makeText(User_favorActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT)
										.show();
								Intent intent = new Intent(
										User_favorActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else
								Toast.makeText(User_favorActivity.this,
										"取消收藏音频失败", Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(User_favorActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(User_favorActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
					}
				});
		MyApplication.addToRequestQueue(request, User_favorActivity.this);
	}
	/**
	 * Same request building and response handling as unfavorVideo, with the text controller and
	 * text id; success rebuilds page 2.
	 */
	private void unfavorText(final Text text) {

		String Json = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_unfavor_text\",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(this)
				+ "\",\"text_id\":"
				+ "\""
				+ text.getText_id()
				+ "\""
				+ ",\"user_id\":"
				+ "\""
				+ Config.getCacheUser_id(this) + "\"}}";

		String sig = "fa";

		String needjoinurl = "json=" + Json + "&sig=" + sig;
		String strurl = needjoinurl.replaceAll(" ", "%20");

		String baseurl = "https://api.service.example:8080/backend/api.php?" + strurl;

		StringRequest request = new StringRequest(Request.Method.GET, baseurl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						try {
							JSONObject jsonobj = new JSONObject(
									result.toString());

							int CODE = jsonobj.getInt("CODE");

							if (CODE == 0) {
								Toast.makeText(User_favorActivity.this,
										"取消收藏图文成功", Toast.LENGTH_SHORT).show();
								mgr.deletefavorText(text);
								favortexts = mgr.getfavorTexts();
								texts.clear();
								for(int i = favortexts.size()-1;i>=0;i--){
									texts.add(favortexts.get(i));
								}
								adapter3 = new Adapter_ListView_moreText(texts,User_favorActivity.this);
								listView3.setAdapter(adapter3);
								
								listViews.remove(2);
								listViews.add(2, listView3);
								
								myPagerAdapter.notifyDataSetChanged();
							}

							else if (CODE == 1005) {
								Toast.makeText(User_favorActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT)
										.show();
								Intent intent = new Intent(
										User_favorActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else
								Toast.makeText(User_favorActivity.this,
										"取消收藏图文失败", Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(User_favorActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(User_favorActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
					}
				});
		MyApplication.addToRequestQueue(request, User_favorActivity.this);
	}
	
	/**
	 * Holds the video across the one-second delay. onFinish queues the request and hides the
	 * loading dialog straight away, before any response arrives, so the result is reported only by
	 * the response toasts.
	 */
	private class TimeCount1 extends CountDownTimer {

		private Video video;

		public TimeCount1(long millisInFuture, long countDownInterval,
				Video video) {
			super(millisInFuture, countDownInterval);
			this.video = video;
		}

		@Override
		public void onFinish() {
			unfavorVideo(video);
			mydialog.hide();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Same delayed send as TimeCount1, for an audio item.
	 */
	private class TimeCount2 extends CountDownTimer {

		private MyAudio audio;

		public TimeCount2(long millisInFuture, long countDownInterval,
				MyAudio audio) {
			super(millisInFuture, countDownInterval);
			this.audio = audio;
		}

		@Override
		public void onFinish() {
			unfavorAudio(audio);
			mydialog.hide();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	/**
	 * Same delayed send as TimeCount1, for a text item.
	 */
	private class TimeCount3 extends CountDownTimer {

		private Text text;

		public TimeCount3(long millisInFuture, long countDownInterval,
				Text text) {
			super(millisInFuture, countDownInterval);
			this.text = text;
		}

		@Override
		public void onFinish() {
			unfavorText(text);
			mydialog.hide();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Serves the shared listViews entries as pages, using each View itself as its page key.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Three, because listViews keeps its three entries; refreshes replace entries without
			// changing the count.
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			// The returned View is the key that isViewFromObject compares by identity.
			return mListViews.get(position);
		}

		// 返回POSITION_NONE，使notifyDataSetChanged时重建所有页面
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager keeps no page state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key is then still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
