/*
 * Shows one video's details, fetched from the backend for the video_id passed in the Intent, and
 * lets the user play, share, comment on and favour it. onCreate binds the views and click handlers
 * and shows a loading dialog; each onResume starts a one-second timer whose end calls init, which
 * requests the detail, fills the views and thisVideo, and on success calls loadmoreVideo for
 * related videos of the same type. playVideo and the favour button send further requests and, on
 * success, write the video to the local DBManager history or favourites. Every request goes
 * through MyApplication with this screen as owner, and onStop, onDestroy and the back key call
 * cancelPendingRequests. thisVideo, video_type_id and video_uri are set only by a successful
 * detail answer, and the share, play and favour handlers read them.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreVideo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video_detailActivity extends Activity {
	private ImageView video_pic;
	private TextView video_name_textview;
	private TextView video_detial_timeTextView2;
	private TextView sawTextView;
	private TextView video_comment_textview3;
	private View commentView;
	private TextView video_description_textview1;
	private DisplayMetrics dm;
	private ImageButton video_play;
	private ImageButton video_repostBtn;

	private ImageButton video_detail_backBtn;

	private ListView listview;
	/**
	 * Set from VIDEO_TYPE_ID in the detail answer; loadmoreVideo sends it to pick the related
	 * videos.
	 */
	private int video_type_id;
	/**
	 * Stays null until init gets a CODE 0 answer; its name feeds the share text, and its time is
	 * reset before it is stored as history or favourite.
	 */
	private Video thisVideo;
	/**
	 * Sent in every request and passed on to the comment screen.
	 */
	private int video_id;
	/**
	 * The URL field of the detail answer, handed to an external player by playVideo.
	 */
	private String video_uri;
	private BaseAdapter adapter;
	/**
	 * Same list the adapter shows, so a row position is also an index into it.
	 */
	private ArrayList<Video> videos;
	private ImageButton video_favor;
	/**
	 * Shown from onCreate; only the detail answer's listener and the back key cancel it.
	 */
	private Dialog dialog;
	/**
	 * Stays invisible until the detail answer has filled the fields.
	 */
	private View view;
	/**
	 * 数据库操作对象
	 */
	private DBManager mgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_detail_layout);
		// 将Activity添加到堆栈中
		MyApplication.addActivity(this);
		dm = new DisplayMetrics();
		// Only widthPixels is used, to size the picture once the detail arrives.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		video_pic = (ImageView) findViewById(R.id.video_pic);
		// Falls back to 1 when the caller put no video_id extra.
		video_id = getIntent().getIntExtra("video_id", 1);
		video_name_textview = (TextView) findViewById(R.id.video_name_textview);
		video_detial_timeTextView2 = (TextView) findViewById(R.id.video_detial_timeTextView2);
		sawTextView = (TextView) findViewById(R.id.video_sawTextView);
		video_comment_textview3 = (TextView) findViewById(R.id.video_comment_textview3);
		commentView = findViewById(R.id.video_detail_4_1);
		listview = (ListView) findViewById(R.id.video_moreListView);
		video_detail_backBtn = (ImageButton) findViewById(R.id.video_detail_backBtn);
		video_favor = (ImageButton) findViewById(R.id.video_favor);
		video_description_textview1 = (TextView) findViewById(R.id.video_description_textview1);
		video_repostBtn = (ImageButton) findViewById(R.id.media_repostBtn);
		view = findViewById(R.id.view);
		video_play = (ImageButton) findViewById(R.id.video_play);
		video_detail_backBtn.setFocusable(true);
		video_detail_backBtn.setFocusableInTouchMode(true);
		video_detail_backBtn.requestFocus();
		/**
		 * 获实例化数据库操作对象
		 */
		mgr = new DBManager(this);
		view.setVisibility(View.INVISIBLE);
		// The dialog is cancelled as soon as any detail answer arrives, before it is parsed.
		dialog = Config.createLoadingDialog(Video_detailActivity.this, "正在加载数据..");
		dialog.show();
		// 播放
		video_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				playVideo();
			}
		});
		// 分享
		video_repostBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Built from thisVideo, so it holds the name from the latest detail answer.
				String shareText = "《******" + thisVideo.getVideo_name() + "******》示例教育科技有限公司，承五千文明，传中华文化。示例是一种文化符号，一个知识平台，是开启传统文化与科技技术融合创新的时代之钥。立即下载App，观看更多优质内容：http://download.example/download/download.html";
				intent.setType("text/plain"); // 纯文本
				// 设置默认标题
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				// 设置要默认发送的内容
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "视频分享"));
			}
		});
		// 返回
		video_detail_backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				Video_detailActivity.this.finish();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes videos, the list currently behind the adapter.
				Video video = videos.get(position);
				// Opens a new instance of this screen for the chosen video, stacked on top of this
				// one.
				Intent intent = new Intent(Video_detailActivity.this, Video_detailActivity.class);
				intent.putExtra("video_id", video.getVideo_id());
				startActivity(intent);
			}
		});
		// 评论
		commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				Intent intent = new Intent(Video_detailActivity.this, Video_CommentActivity.class);
				// The comment screen gets the same id as this screen, not a value from the detail
				// answer.
				intent.putExtra("video_id", video_id);
				startActivity(intent);
			}
		});
		// 收藏视频
		video_favor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				StringRequest stringRequest;
				String url;
				// The local favourites table, not the server, decides whether to send favour or
				// unfavour; the server's answer then updates the icon and the table.
				if (!mgr.isfavorVideo(video_id)) {
					// JSON built by string concatenation: act names the server action and data
					// carries session, video and user ids. With no login the sessid slot holds the
					// text null, since Java concatenates a null String as the text null.
					String postData = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_favor_video\","
							+ "\"data\":"
							+ "{"
							+ "\"sessid\":\"" + Config.getCacheSessid(Video_detailActivity.this) + "\","
							+ "\"video_id\":\"" + video_id + "\","
							+ "\"user_id\":\"" + Config.getCacheUser_id(Video_detailActivity.this) + "\""
							+ "}"
							+ "}";
					String json = "json=" + postData + "&sig=fa";
					// Only spaces are escaped, each becoming %20; every other character goes into
					// the query as it is.
					String newString = json.replaceAll(" ", "%20");
					url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
					stringRequest = new StringRequest(Request.Method.GET, url,
							new Response.Listener<String>() {
						public void onResponse(String result) {
							int CODE;
							try {
								JSONObject jsonObject = new JSONObject(result.toString());
								CODE = jsonObject.getInt("CODE");
								// CODE 0 means the favour took: icon filled, and the video is
								// stored with the current time.
								if (CODE == 0) {
									Toast.makeText(Video_detailActivity.this, "收藏视频成功", Toast.LENGTH_SHORT).show();
									video_favor.setImageResource(R.drawable.video_favor2);
									// 存储信息提交数据库
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
									Date now = new Date(System.currentTimeMillis());
									String nowtime = df.format(now);
									// The stored copy is removed before the new one, stamped with
									// the current time, is added.
									thisVideo.setTime(nowtime);
									mgr.deletefavorVideo(thisVideo);
									mgr.addfavorVideos(thisVideo);
								} else if (CODE == 1005) {
									Toast.makeText(Video_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(Video_detailActivity.this, LoginActivity.class);
									startActivity(intent);
								} else {
									Toast.makeText(Video_detailActivity.this, "收藏视频失败", Toast.LENGTH_SHORT).show();
									// Any other code puts back the empty icon.
									video_favor.setImageResource(R.drawable.video_favor);
								}
							} catch (JSONException e) {
								// An answer that is not JSON or lacks CODE is only logged; icon
								// and table stay as they were.
								e.printStackTrace();
							}
						}
					},
							new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(Video_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					String postData = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_unfavor_video\","
							+ "\"data\":"
							+ "{"
							+ "\"sessid\":\"" + Config.getCacheSessid(Video_detailActivity.this) + "\","
							+ "\"video_id\":\"" + video_id + "\","
							+ "\"user_id\":\"" + Config.getCacheUser_id(Video_detailActivity.this) + "\""
							+ "}"
							+ "}";
					String json = "json=" + postData + "&sig=fa";
					String newString = json.replaceAll(" ", "%20");
					url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
					stringRequest = new StringRequest(Request.Method.GET, url,
							new Response.Listener<String>() {
						public void onResponse(String result) {
							int CODE;
							try {
								JSONObject jsonObject = new JSONObject(result.toString());
								CODE = jsonObject.getInt("CODE");
								// Unfavour succeeded: empty icon, and the row is removed from the
								// local table.
								if (CODE == 0) {
									Toast.makeText(Video_detailActivity.this, "取消收藏视频成功", Toast.LENGTH_SHORT).show();
									video_favor.setImageResource(R.drawable.video_favor);
									mgr.deletefavorVideo(thisVideo);
								} else if (CODE == 1005) {
									Toast.makeText(Video_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(Video_detailActivity.this, LoginActivity.class);
									startActivity(intent);
								} else {
									Toast.makeText(Video_detailActivity.this, "取消收藏视频失败", Toast.LENGTH_SHORT).show();
									// On failure the filled icon is restored.
									video_favor.setImageResource(R.drawable.video_favor2);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},
							new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(Video_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Queued with this screen as owner, so cancelPendingRequests can drop it once the
				// screen is finishing or destroyed.
				MyApplication.addToRequestQueue(stringRequest, Video_detailActivity.this);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops only the requests of screens that are finishing or destroyed; a screen that is
		// just stopped keeps its requests.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/**
		 * 关闭数据库
		 */
		mgr.closeDB();
		// Requests still pending once this screen is destroyed are dropped here.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64"))
			JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		// A new timer starts on every resume, so init runs one second after each one, including
		// the first after onCreate; every return to this screen requests the detail again.
		TimeCount time = new TimeCount(1000, 1000);
		time.start();
		super.onResume();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64"))
			JPushInterface.onResume(this);
	}

	/**
	 * A countdown used only for its end; onTick does nothing.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			init();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Asks for the detail of video_id; unlike the other requests this one sends no user id.
	 */
	private void init() {
		String postData = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_video_detail\","
				+ "\"data\":"
				+ "{"
				+ "\"sessid\":\"" + Config.getCacheSessid(this) + "\","
				+ "\"video_id\":\"" + video_id + "\""
				+ "}"
				+ "}";
		String json = "json=" + postData + "&sig=fa";
		String newString = json.replaceAll(" ", "%20");
		String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			public void onResponse(String result) {
				dialog.cancel();
				Log.i("result", ">>" + result.toString());
				int CODE;
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					CODE = jsonObject.getInt("CODE");
					JSONObject video_detailJson;
					if (CODE == 0) {
						JSONArray video_detailJsonArray = jsonObject.getJSONArray("DATA");
						// Only the first element of DATA is read.
						video_detailJson = (JSONObject) video_detailJsonArray.opt(0);
						thisVideo = new Video();
						thisVideo.setVideo_name(video_detailJson.getString("VIDEO_NAME"));
						thisVideo.setVideo_id(video_id);
						thisVideo.setInit_pic(video_detailJson.getString("INIT_PIC"));

						// org.json's getString returns the text null for a JSON null, so a missing
						// picture shows up as that text and the placeholder banner is used.
						if (thisVideo.getInit_pic().equals("null")) {
							video_pic.setBackgroundResource(R.drawable.loadingbanner);
						} else {
							ImageLoader imageLoader = ImageLoader.getInstance();
							imageLoader.displayImage(video_detailJson.getString("INIT_PIC"), video_pic);
						}
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video_pic.getLayoutParams(); // 取控件video_pic当前的布局参数
						// Multiplying before dividing keeps integer precision: a 1080-pixel-wide
						// screen gives 1080 * 57 / 100 = 615 pixels of height.
						params.height = dm.widthPixels * 57 / 100;// 控件的高强制设成57%的屏幕宽度
						video_pic.setLayoutParams(params); // 使设置好的布局参数应用到控件video_pic
						video_name_textview.setText(video_detailJson.getString("VIDEO_NAME"));
						// VIDEO_DURATION is in seconds: 3725 gives 1 hour, 3725 / 60 % 60 = 2
						// minutes and 3725 % 60 = 5 seconds, shown as 1时2分5秒; 125 gives hour 0, so
						// only 2分5秒 is shown.
						int hour = video_detailJson.getInt("VIDEO_DURATION") / 3600;
						int min = video_detailJson.getInt("VIDEO_DURATION") / 60 % 60;
						int second = video_detailJson.getInt("VIDEO_DURATION") % 60;
						if (hour == 0) {
							video_detial_timeTextView2.setText(min + "分" + second + "秒");
						} else {
							video_detial_timeTextView2.setText(hour + "时" + min + "分" + second + "秒");
						}
						sawTextView.setText(video_detailJson.getInt("PLAY_TIMES") + "");
						// A JSON null description arrives as the text null and is replaced by a
						// fixed notice.
						if (!video_detailJson.getString("VIDEO_DESC").equals("null")) {
							video_description_textview1.setText(video_detailJson.getString("VIDEO_DESC"));
						} else {
							video_description_textview1.setText("该视频无简介！！");
						}
						video_comment_textview3.setText(video_detailJson.getInt("NUM_COMMENTS") + "");
						video_type_id = video_detailJson.getInt("VIDEO_TYPE_ID");
						video_uri = video_detailJson.getString("URL");
						// 是否收藏
						if (mgr.isfavorVideo(video_id)) {
							video_favor.setImageResource(R.drawable.video_favor2);
						}
						view.setVisibility(View.VISIBLE);
						// The related list is requested only after a successful detail answer,
						// because it needs video_type_id.
						loadmoreVideo();
					} else {
						Toast.makeText(Video_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Video_detailActivity.this, LoginActivity.class);
						startActivity(intent);
						Video_detailActivity.this.finish();
					}
				} catch (JSONException e) {
					// On a parse error the dialog is already gone and the content stays hidden.
					e.printStackTrace();
				}
			}
		},
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(Video_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
				// A network error closes the screen, since there is nothing to show.
				Video_detailActivity.this.finish();
			}
		});
		MyApplication.addToRequestQueue(stringRequest, this);
	}

	/**
	 * Fetches videos of the same type as this one and shows at most five of them below the detail.
	 */
	private void loadmoreVideo() {
		String postData = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_related_videos\","
				+ "\"data\":"
				+ "{"
				+ "\"sessid\":\"" + Config.getCacheSessid(this) + "\","
				+ "\"video_type_id\":\"" + video_type_id + "\""
				+ "}"
				+ "}";
		String json = "json=" + postData + "&sig=fa";
		String newString = json.replaceAll(" ", "%20");
		String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			public void onResponse(String result) {
				int CODE;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result.toString());
					CODE = jsonObject.getInt("CODE");
					// A fresh list replaces the old one on each answer, before CODE is checked.
					videos = new ArrayList<Video>();
					if (CODE == 0) {
						Video more_video;
						JSONArray kinds_videosJson = jsonObject.getJSONArray("DATA");
						JSONObject kinds_videoJson;
						// Caps the rows at five: 8 results give 5 rows, 3 give 3.
						int count = kinds_videosJson.length() < 5 ? kinds_videosJson.length() : 5;
						for (int i = 0; i < count; i++) {
							kinds_videoJson = (JSONObject) kinds_videosJson.opt(i);
							more_video = new Video();
							more_video.setVideo_id(kinds_videoJson.getInt("VIDEO_ID"));
							more_video.setVideo_name(kinds_videoJson.getString("VIDEO_NAME"));
							more_video.setInit_pic(kinds_videoJson.getString("INIT_PIC"));
							// The related video's CREATED value goes into the time field the list
							// adapter receives.
							more_video.setTime(kinds_videoJson.getString("CREATED"));
							videos.add(more_video);
						}
						adapter = new Adapter_ListView_moreVideo(videos, Video_detailActivity.this);
						listview.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});
		MyApplication.addToRequestQueue(stringRequest, Video_detailActivity.this);
	}

	// 播放：记录播放次数，存入历史，用系统播放器播放
	private void playVideo() {
		// The server is told of the play first; the history entry and the player start only after
		// it answers with CODE 0.
		String postData = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_play_video\","
				+ "\"data\":"
				+ "{"
				+ "\"sessid\":\"" + Config.getCacheSessid(this) + "\","
				+ "\"video_id\":\"" + video_id + "\","
				+ "\"user_id\":\"" + Config.getCacheUser_id(this) + "\""
				+ "}"
				+ "}";
		String json = "json=" + postData + "&sig=fa";
		String newString = json.replaceAll(" ", "%20");
		String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			public void onResponse(String result) {
				int CODE;
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					CODE = jsonObject.getInt("CODE");
					if (CODE == 0) {
						// 存储信息提交数据库
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
						Date now = new Date(System.currentTimeMillis());
						String nowtime = df.format(now);
						thisVideo.setTime(nowtime);
						// History entry re-stamped with the current time: the old copy is removed,
						// then the new one added.
						mgr.deletevideo(thisVideo);
						mgr.addVideos(thisVideo);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(video_uri), "video/*");
						startActivity(intent);
					} else if (CODE == 1005) {
						Toast.makeText(Video_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Video_detailActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(Video_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
			}
		});
		MyApplication.addToRequestQueue(stringRequest, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The dialog may still be showing if no detail answer has arrived yet.
			dialog.cancel();
			MyApplication.cancelPendingRequests();
			finish();
		}
		// Back is still passed on to Activity after finish() has been called.
		return super.onKeyDown(keyCode, event);
	}
}
