/*
 * Builds a video home screen that loads its content from one GET request. On create it writes two
 * fixed values through Config, then checks for a cached session id. Without one it opens login and
 * finishes; with one it shows a loading dialog and starts a one-second timer whose finish calls
 * init. The response fills hot_videos and video_types and builds the grid and list adapters from
 * them, and the click listeners read those same lists by position. Search by keyboard action or
 * button opens a results screen with the typed text, and pending requests are cancelled on stop,
 * destroy and back.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.model.Video_type;
import com.torranor.tangsong.widget.adapter.Adapter_GridView_VideoPage;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_videotype;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMainActivity extends Activity {
	private GridView gridView;
	private ListView listView;
	private EditText search;
	private Button searchBtn;
	/**
	 * Replaced only in init's successful response; list positions line up with rows because the
	 * list adapter is built from this same list.
	 */
	private List<Video_type> video_types;
	/**
	 * Filled alongside video_types; the grid adapter and the grid click listener both index this
	 * list.
	 */
	private List<Video> hot_videos;
	private BaseAdapter baseAdapter;
	private BaseAdapter adapter;
	private Dialog dialog;
	/**
	 * Kept as a field so onDestroy can cancel it before it fires init; it stays null when the user
	 * is sent to login.
	 */
	private TimeCount timeCount;
	/**
	 * Read once in onCreate; only its width is used, passed to the grid adapter.
	 */
	private DisplayMetrics dm;
	private View  view;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature before setContentView, and setFeatureInt for the
		// custom title after it, so these three calls must keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.video_mainpage_layout);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_video_mainpage);

		MyApplication.addActivity(this);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		gridView = (GridView) findViewById(R.id.hotvideo_List);
		listView = (ListView) findViewById(R.id.video_listview);
		search = (EditText) findViewById(R.id.search);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		view = findViewById(R.id.view);
		String first = "0";
		String main = "1";
		// These writes come before the session check, so they happen even when the screen
		// redirects to login.
		Config.cacheFirst(this, first);
		Config.cacheMain(this, main);
		// The redirect branch creates neither the loading dialog nor the timer, so both fields
		// stay null on that path.
		if (Config.getCacheSessid(this) == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			VideoMainActivity.this.finish();
		} else {
			// 创建加载框
			dialog = Config.createLoadingDialog(this, "正在加载数据..");
			dialog.show();
			// The content container stays hidden until a successful response makes it visible.
			view.setVisibility(View.INVISIBLE);
			// A 1000 ms countdown with a 1000 ms interval does nothing per tick and calls init
			// once, about one second later.
			timeCount = new TimeCount(1000, 1000);
			timeCount.start();
		}
		ImageButton backBtn = (ImageButton) findViewById(R.id.video_mainpage_back);
		backBtn.setFocusable(true);
		backBtn.setFocusableInTouchMode(true);
		// Requesting focus on the back button puts the initial focus there instead of on the
		// search field.
		backBtn.requestFocus();
		Button more_hotvideoBtn = (Button) findViewById(R.id.more_hotvideo);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position maps straight into video_types because the list adapter was built
				// from this list.
				Video_type video_type = video_types.get(position);
				Intent intent = new Intent(VideoMainActivity.this,
						Video_kindsActivity.class);
				intent.putExtra("video_type_id", video_type.getVideo_type_id());
				intent.putExtra("video_type_name", video_type.getType_name());
				startActivity(intent);
			}
		});
		search.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (TextUtils.isEmpty(search.getText())) {
					Toast.makeText(VideoMainActivity.this, "输入内容不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(VideoMainActivity.this,
							SearchResult1.class);
					intent.putExtra("video_key", search.getText().toString());
					startActivity(intent);
				}
				// Returning false leaves the editor action unconsumed, so the default handling
				// still runs after the search screen is started.
				return false;
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Video hot_Video = hot_videos.get(position);
				Intent intent = new Intent(VideoMainActivity.this,
						Video_detailActivity.class);
				intent.putExtra("video_id", hot_Video.getVideo_id());
				startActivity(intent);
			}
		});

		more_hotvideoBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VideoMainActivity.this,
						Video_hotvideoActivity.class);
				startActivity(intent);
			}
		});

		backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		searchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (TextUtils.isEmpty(search.getText())) {
					Toast.makeText(VideoMainActivity.this, "输入内容不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(VideoMainActivity.this,
							SearchResult1.class);
					intent.putExtra("video_key", search.getText().toString());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Requests still queued through MyApplication are dropped whenever the screen stops;
		// onDestroy and the back key do the same.
		MyApplication.cancelPendingRequests();
	}

	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			init();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is skipped on x86 and x86_64; onPause uses the same test, so resume and pause
		// calls stay paired.
		if(!(MyApplication.CPU_ABI.equals("x86")||MyApplication.CPU_ABI.equals("x86_64"))){
		JPushInterface.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(!(MyApplication.CPU_ABI.equals("x86")||MyApplication.CPU_ABI.equals("x86_64"))){
		JPushInterface.onPause(this);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// The null check covers the login-redirect path, where no timer was created.
		if (timeCount != null) {
			timeCount.cancel();
		}
		MyApplication.cancelPendingRequests();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog, drops queued requests and finishes, then still passes the key
		// on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.cancel();
			MyApplication.cancelPendingRequests();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/* 初始化 */
	private void init() {
		// The request is a JSON string naming mod, ctl and act, plus the cached session id; it
		// travels in the query string.
		String json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api" +
				"_video_page\",\"data\":{\"sessid\":\"" + Config.getCacheSessid(this) + "\"}}";
		String sig = "&sig=fa";
		// Only spaces are percent-encoded here; every other character in the JSON goes into the
		// URL unchanged.
		String query = ("json="+json+sig).replaceAll(" ","%20");
		String url = "https://api.example:8080/TSJY_BackEnd/api.php?"+query;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@SuppressWarnings("deprecation")
					public void onResponse(String response) {
						// The dialog is cancelled before parsing, so it closes on success, on an
						// expired session and on a parse failure.
						dialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(response);
							int CODE = jsonObject.getInt("CODE");
							// Any CODE other than 0 shows a toast, finishes this screen and opens
							// login.
							if (CODE == 0) {// session未过期
								JSONObject data = jsonObject.getJSONObject("DATA");
								// Fresh lists on each response, so earlier results are never mixed
								// in.
								hot_videos = new ArrayList<Video>();
								video_types = new ArrayList<Video_type>();

								JSONArray hot_videosJSONArray = data
										.getJSONArray("HOT_VIDEOS");
								for (int i = 0; i < hot_videosJSONArray.length(); i++) {
									// Each array element is cast to JSONObject; a missing key in
									// it makes getInt or getString throw JSONException, which ends
									// in the parse-failure toast.
									JSONObject hot_Object = (JSONObject) hot_videosJSONArray.opt(i);
									Video hot_Video = new Video();
									hot_Video.setVideo_id(hot_Object.getInt("VIDEO_ID"));
									hot_Video.setVideo_name(hot_Object.getString("VIDEO_NAME"));
									hot_Video.setInit_pic(hot_Object.getString("INIT_PIC"));
									hot_videos.add(hot_Video);
								}
								baseAdapter = new Adapter_GridView_VideoPage(
										hot_videos, VideoMainActivity.this, dm.widthPixels);
								gridView.setAdapter(baseAdapter);
								
								JSONArray video_typesJSONArray = data.getJSONArray("VIDEO_TYPES");
								for (int j = 0; j < video_typesJSONArray.length(); j++) {
									JSONObject video_typeObject = (JSONObject) video_typesJSONArray.opt(j);
									// Types whose id is 0 are skipped, so rows count only nonzero
									// ids; for ids [0, 3, 5] the list has two rows and position 0
									// opens type 3.
									if (video_typeObject.getInt("VIDEO_TYPE_ID") != 0) {
										Video_type video_type = new Video_type();
										video_type.setType_name(video_typeObject.getString("TYPE_NAME"));
										video_type.setVideo_type_id(video_typeObject.getInt("VIDEO_TYPE_ID"));
										video_types.add(video_type);
									}
								}
								adapter = new Adapter_ListView_videotype(
										video_types, VideoMainActivity.this);
								listView.setAdapter(adapter);
								// Content becomes visible only on this path; after a parse failure
								// or an expired session it stays hidden.
								view.setVisibility(View.VISIBLE);
							} else {
								Toast.makeText(VideoMainActivity.this,
										"身份过期，请重新登录",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(VideoMainActivity.this, LoginActivity.class);
								VideoMainActivity.this.finish();
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(VideoMainActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError volleyError) {
						dialog.cancel();
						Toast.makeText(VideoMainActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						// A network error closes the screen rather than leaving it empty behind
						// the toast.
						VideoMainActivity.this.finish();
					}
				});
		// The request is queued through MyApplication together with this activity, and
		// cancelPendingRequests later works on that shared queue.
		MyApplication.addToRequestQueue(stringRequest, this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
