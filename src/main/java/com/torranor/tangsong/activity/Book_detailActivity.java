/*
 * Shows the details of one text item, chosen by the "text_id" intent extra. onCreate wires the
 * views and buttons and shows a loading dialog. Each onResume starts a half-second countdown, and
 * when it ends init requests the item's details, fills the views and stores the item in the local
 * database. It then calls loadmoreText, which fetches up to five related items of the same type
 * into the list. The favorite button reads the local database to pick between a favor and an
 * unfavor request. All requests go through MyApplication's queue and are cancelled on stop,
 * destroy and the back key.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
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
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreText;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book_detailActivity extends Activity {

	/**
	 * Taken from the intent and defaults to 0 when the extra is missing. It is sent in the detail,
	 * favor and unfavor requests and used for every favorite lookup.
	 */
	private int text_id;
	/**
	 * Screen metrics filled in onCreate; init uses the width to size the picture.
	 */
	private DisplayMetrics dm;
	/**
	 * Built only when the detail response succeeds. The share text and the favor callbacks read
	 * it, so they depend on init having finished first.
	 */
	private Text thisText;
	private ImageButton book_detail_backBtn, book_favor, book_repostBtn;
	/**
	 * Set from the detail response and sent by loadmoreText, which is why loadmoreText is only
	 * called after this field is assigned.
	 */
	private int text_type_id;

	private ImageView book_pic;
	private TextView book_name;
	private TextView book_detial_timeTextView2;
	private TextView num_comment;
	private WebView book_description_textview1;
	/**
	 * Raw HTML from the detail response; it is kept here and written to the log.
	 */
	private String content;
	private Dialog dialog;
	/**
	 * Created in onResume and cancelled in onPause, so init is never triggered while the activity
	 * is paused.
	 */
	private CountDownTimer timeCount;
	private ListView listview;
	private BaseAdapter adapter;
	/**
	 * Backs the related list. Item clicks index it by position, which works because the adapter is
	 * built from this same list.
	 */
	private ArrayList<Text> texts;
	private DBManager mgr;
	/**
	 * Hidden until the related-texts request answers, whether it succeeds or fails.
	 */
	private View view;
	private RelativeLayout commentView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.book_detail_layout);
		MyApplication.addActivity(this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// With no extra the id is 0, and that 0 is sent to the server as it is.
		text_id = getIntent().getIntExtra("text_id", 0);

		book_pic = (ImageView) findViewById(R.id.book_pic);
		book_name = (TextView) findViewById(R.id.book_name);
		book_detial_timeTextView2 = (TextView) findViewById(R.id.book_detial_timeTextView2);
		book_description_textview1 = (WebView) findViewById(R.id.book_description_textview1);
		num_comment = (TextView) findViewById(R.id.book_comment_textview3);
		listview = (ListView) findViewById(R.id.book_moreListView);
		book_detail_backBtn = (ImageButton) findViewById(R.id.media_detail_backBtn);
		book_favor = (ImageButton) findViewById(R.id.book_favor);
		book_repostBtn = (ImageButton) findViewById(R.id.book_repostBtn);
		commentView=(RelativeLayout) findViewById(R.id.book_comment);
		view=findViewById(R.id.text_view);
		// Giving the back button focus at start keeps the initial focus on it rather than on the
		// web view or the list.
		book_detail_backBtn.setFocusable(true);
		book_detail_backBtn.setFocusableInTouchMode(true);
		book_detail_backBtn.requestFocus();
		
		mgr =new DBManager(this);
		view.setVisibility(View.INVISIBLE);
		// 弹出加载框
		dialog = Config.createLoadingDialog(this, "正在加载数据..");
		dialog.show();


		book_detail_backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		book_repostBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The share text is built from thisText's name, so it needs the detail request to
				// have filled thisText.
				String shareText = "《"+"******"+thisText.getText_name() + "******》" + "示例教育科技有限公司" + "，承五千文明，传中华文化。"
						+ "示例" + "是一种文化符号，一个知识平台，是开启传统文化与科技技术融合创新的时代之钥。立即下载App，观看更多优质内容：http://app-download.example/download/download.html";
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(Intent.createChooser(intent, "图文分享"));
			}
		});
		commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Book_detailActivity.this, Book_CommentActivity.class);
				// The comment screen gets the same id, so it shows comments for this item.
				intent.putExtra("text_id", text_id);
				startActivity(intent);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Text text = texts.get(position);
				// A related item opens a new instance of this activity on top of the current one,
				// with that item's id.
				Intent intent = new Intent(Book_detailActivity.this, Book_detailActivity.class);
				intent.putExtra("text_id", text.getText_id());
				startActivity(intent);
			}

		});
		// 收藏
		book_favor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String jsonString;
				String url;
				StringRequest request;

				// The choice between favor and unfavor comes from the local database, not from the
				// server, matching the icon init sets.
				if (!mgr.isfavorText(text_id)) {
					// The JSON is built by string concatenation, so the session id and user id go
					// in exactly as Config returns them.
					jsonString = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_favor_text\"," + "\"data\":" + "{\"sessid\":" + "\"" + Config.getCacheSessid(Book_detailActivity.this) + "\",\"text_id\":" + "\"" + text_id + "\","
							+ "\"user_id\":" + "\"" + Config.getCacheUser_id(Book_detailActivity.this) + "\"" + "}" + "}";

					// Only spaces are turned into %20; every other character of the JSON goes into
					// the query string unchanged.
					String str = ("json=" + jsonString + "&sig=fa").replaceAll(" ", "%20");

					url = "https://api.edu-sample.example:8080/TSJY_BackEnd/api.php?" + str;

					request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
						public void onResponse(String result) {

							try {
								JSONObject jsonObject = new JSONObject(result.toString());
								int code = jsonObject.getInt("CODE");
								if (code == 0) {

									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

									Date now = new Date(System.currentTimeMillis());

									String nowtime = df.format(now);
									thisText.setTime(nowtime);
									// Deleting before adding leaves one stored favorite for this
									// text, stamped with the current time.
									mgr.deletefavorText(thisText);
									mgr.addfavorTexts(thisText);
									Toast.makeText(Book_detailActivity.this, "收藏图文成功", Toast.LENGTH_SHORT).show();
									book_favor.setImageResource(R.drawable.video_favor2);
								} else if (code == 1005) {
									Toast.makeText(Book_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(Book_detailActivity.this, LoginActivity.class);
									startActivity(intent);
								} else {
									Toast.makeText(Book_detailActivity.this, "收藏图文失败", Toast.LENGTH_SHORT).show();
									// A failed favor sets the unfavored icon again.
									book_favor.setImageResource(R.drawable.video_favor);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(Book_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(Book_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					jsonString = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_unfavor_text\"," + "\"data\":" + "{\"sessid\":" + "\"" + Config.getCacheSessid(Book_detailActivity.this) + "\",\"text_id\":" + "\"" + text_id + "\","
							+ "\"user_id\":" + "\"" + Config.getCacheUser_id(Book_detailActivity.this) + "\"" + "}" + "}";

					String str = ("json=" + jsonString + "&sig=fa").replaceAll(" ", "%20");

					url = "https://api.edu-sample.example:8080/TSJY_BackEnd/api.php?" + str;

					request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
						public void onResponse(String result) {

							try {
								JSONObject jsonObject = new JSONObject(result.toString());
								int code = jsonObject.getInt("CODE");
								if (code == 0) {
									Toast.makeText(Book_detailActivity.this, "取消收藏图文成功", Toast.LENGTH_SHORT).show();
									// The icon changes before the row is removed, and both happen
									// only on success.
									book_favor.setImageResource(R.drawable.video_favor);
									mgr.deletefavorText(thisText);

								} else if (code == 1005) {
									Toast.makeText(Book_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(Book_detailActivity.this, LoginActivity.class);
									startActivity(intent);
								} else {
									Toast.makeText(Book_detailActivity.this, "取消收藏图文失败", Toast.LENGTH_SHORT).show();

									// A failed unfavor puts back the favored icon, because the
									// item is still a favorite.
									book_favor.setImageResource(R.drawable.video_favor2);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(Book_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(Book_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Both branches assign request, so each click queues exactly one request.
				MyApplication.addToRequestQueue(request, Book_detailActivity.this);
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dropping in-flight requests here stops callbacks from touching views while hidden. A
		// detail request lost this way is sent again, because onResume restarts the timer.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is skipped on x86 and x86_64 ABIs, here and in onPause.
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64"))
			JPushInterface.onResume(this);// 尽量在每个onResume方法里添加
		// The total time and the interval are both 500 ms, so onFinish runs once after about half
		// a second. Every resume, including a return from the comment screen, reloads the details.
		timeCount = new TimeCount(500, 500).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		timeCount.cancel();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64"))
			JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database helper is closed here and not in onStop, because the favor callbacks may
		// still use it while the activity is stopped.
		mgr.closeDB();
		MyApplication.cancelPendingRequests();
	}

	/**
	 * A one-shot delay before init; onTick does nothing.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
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
	 * 初始化加载数据
	 */
	private void init() {

		// Detail query carrying the session id and this item's id.
		String jsonString = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_text_detail\"," + "\"data\":" + "{\"sessid\":" + "\"" + Config.getCacheSessid(Book_detailActivity.this) + "\",\"text_id\":" + "\"" + text_id + "\"" + "}" + "}";

		String str = ("json=" + jsonString + "&sig=fa").replaceAll(" ", "%20");

		String url = "https://api.edu-sample.example:8080/TSJY_BackEnd/api.php?" + str;

		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			public void onResponse(String result) {
				// The loading dialog closes as soon as any response arrives, before parsing, so a
				// parse error does not leave it on screen.
				dialog.cancel();
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					int code = jsonObject.getInt("CODE");

					ImageLoader imageLoader = ImageLoader.getInstance();

					if (code == 0) {
						JSONArray dataJson = jsonObject.getJSONArray("DATA");
						// Only the first element of DATA is used.
						JSONObject text_detailJson = (JSONObject) dataJson.opt(0);

						thisText = new Text();
						thisText.setText_name(text_detailJson.getString("TEXT_NAME"));

						thisText.setText_id(text_id);
						thisText.setInit_pic(text_detailJson.getString("INIT_PIC"));
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						Date now = new Date(System.currentTimeMillis());

						String nowtime = df.format(now);

						text_type_id = text_detailJson.getInt("TEXT_TYPE_ID");
						thisText.setTime(nowtime);
						// A JSON null read with getString comes back as the text "null", so a
						// missing picture shows the placeholder background instead.
						if (text_detailJson.getString("INIT_PIC").equals("null")) {
							book_pic.setBackgroundResource(R.drawable.loadingbanner);
						} else {
							imageLoader.displayImage(text_detailJson.getString("INIT_PIC"), book_pic);
						}
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) book_pic.getLayoutParams();
						// The picture height is 57% of the screen width, using integer division:
						// 1080 px wide gives 1080*57/100 = 615 px.
						lp.height = dm.widthPixels * 57
								/ 100;
						book_pic.setLayoutParams(lp);
						book_name.setText(text_detailJson.getString("TEXT_NAME"));
						book_detial_timeTextView2.setText(text_detailJson.getInt("PLAY_TIMES") + "");
						content = text_detailJson.getString("CONTENT");
						if (!text_detailJson.getString("CONTENT").equals("null")) {
							Config.loadHtmlView(text_detailJson.getString("CONTENT"), book_description_textview1);
						}
						// Zero or a negative count both show "0".
						if (text_detailJson.getInt("NUM_COMMENTS") > 0) {
							num_comment.setText(text_detailJson.getInt("NUM_COMMENTS") + "");
						} else {
							num_comment.setText("0");
						}

						// 显示收藏状态
						if (mgr.isfavorText(text_id)) {
							book_favor.setImageResource(R.drawable.video_favor2);
						}
						// Delete then add replaces any earlier record of this item with one
						// carrying the current time.
						mgr.deleteText(thisText);
						mgr.addTexts(thisText);
						// 加载更多文本资讯
						loadmoreText();

						Log.i("string", content);
					} else {
						Toast.makeText(Book_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Book_detailActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(Book_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure on the main detail closes the screen, since nothing would be
				// shown.
				dialog.cancel();
				Toast.makeText(Book_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		MyApplication.addToRequestQueue(request, Book_detailActivity.this);

	}

	/**
	 * 加载更多图文
	 */
	private void loadmoreText() {
		// The related items are looked up by type id, not by this item's id, so this item can
		// appear in its own list.
		String jsonString = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_related_texts\"," + "\"data\":" + "{\"sessid\":" + "\"" + Config.getCacheSessid(Book_detailActivity.this) + "\",\"text_type_id\":"
				+ "\"" + text_type_id + "\"" + "}" + "}";

		String str = ("json=" + jsonString + "&sig=fa").replaceAll(" ", "%20");

		String url = "https://api.edu-sample.example:8080/TSJY_BackEnd/api.php?" + str;

		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			public void onResponse(String result) {
				// The content area becomes visible on any answer, even a failed or unparsed one.
				view.setVisibility(View.VISIBLE);
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					int code = jsonObject.getInt("CODE");
					// Each response builds a fresh list, so a repeated init replaces the old
					// related items.
					texts = new ArrayList<Text>();
					Text text;
					if (code == 0) {
						JSONArray kinds_textsJson = jsonObject.getJSONArray("DATA");
						// The list is capped at five items. With 3 results all 3 are shown; with
						// 8, only the first 5.
						if (kinds_textsJson.length() < 5) {

							for (int i = 0; i < kinds_textsJson.length(); i++) {
								JSONObject kinds_textJson = (JSONObject) kinds_textsJson.opt(i);
								text = new Text();

								text.setText_id(kinds_textJson.getInt("TEXT_ID"));

								text.setText_name(kinds_textJson.getString("TEXT_NAME"));

								text.setInit_pic(kinds_textJson.getString("INIT_PIC"));

								text.setTime(kinds_textJson.getString("CREATED"));

								texts.add(text);

							}
						} else {
							for (int i = 0; i < 5; i++) {
								JSONObject kinds_textJson = (JSONObject) kinds_textsJson.opt(i);
								text = new Text();

								text.setText_id(kinds_textJson.getInt("TEXT_ID"));

								text.setText_name(kinds_textJson.getString("TEXT_NAME"));

								text.setInit_pic(kinds_textJson.getString("INIT_PIC"));

								text.setTime(kinds_textJson.getString("CREATED"));

								texts.add(text);

							}
						}

						// A new adapter is set on each success, so the list always matches the
						// current texts.
						adapter = new Adapter_ListView_moreText(texts, Book_detailActivity.this);
						listview.setAdapter(adapter);

					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(Book_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The content area still appears on network failure, and the detail already shown
				// stays on screen.
				view.setVisibility(View.VISIBLE);
				Toast.makeText(Book_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
			}
		});

		MyApplication.addToRequestQueue(request, Book_detailActivity.this);

	}

	// 返回键监听事件
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes the dialog and drops all pending requests before finishing, so no
			// callback runs on a closing screen. The key is then still passed to super.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dialog.cancel();
				MyApplication.cancelPendingRequests();
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}

}
