/*
 * Shows a grid of videos for one category, whose id and name come in the launching Intent, and
 * loads the list from a JSON API with Volley. onCreate shows a loading dialog and starts a
 * one-second TimeCount; its onFinish calls init(), which fetches page 0 and replaces both the list
 * and the adapter. Pull-down runs init() again, and pull-up appends the page held in page_id. The
 * Volley callbacks and the postDelayed runnables all run on the main thread and share
 * kinds_videos, baseAdapter and page_id. Tapping a cell opens Video_detailActivity with that
 * video's id.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.widget.PullToRefreshView;
import com.torranor.tangsong.widget.adapter.Adapter_GridView_Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video_kindsActivity extends Activity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private PullToRefreshView pullToRefreshView;
	private ImageButton kindsVideobackBtn ;
	private TextView title_video ;
	private GridView gridView;
	/**
	 * Replaced by init() on every first-page load; onFooterRefresh notifies whichever instance is
	 * current at that moment.
	 */
	private BaseAdapter baseAdapter;
	/**
	 * Backs the grid: init() swaps in a fresh list, onFooterRefresh appends to it, and item clicks
	 * index into it by grid position.
	 */
	private List<Video> kinds_videos = new ArrayList<Video>();
	/**
	 * Filled in onCreate; only widthPixels is used, and it is passed to every adapter built here.
	 */
	private DisplayMetrics dm;
	private String video_type_name ;
	private int video_type_id ;
	/**
	 * Shown in onCreate and cancelled by the first-page reply, by its error, or by the back key.
	 */
	private Dialog dialog;
	private CountDownTimer timeCount;
	/**
	 * Next server page for pull-up: init() asks for page 0 and then sets this to 1, and each
	 * non-empty pull-up adds one.
	 */
	private  int page_id = 1 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android throws when the
		// content is added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.video_kinds_layout);
		// The custom title layout can only be set after setContentView, once the feature has been
		// requested.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_video_kinds);
		MyApplication.addActivity(this);
        dm = new DisplayMetrics() ;
        getWindowManager().getDefaultDisplay().getMetrics(dm) ;
        Intent intent = getIntent() ;
        // Falls back to 10040 when the caller puts no "video_type_id" extra.
        video_type_id = intent.getIntExtra("video_type_id", 10040) ;
        video_type_name = intent.getStringExtra("video_type_name") ;
        pullToRefreshView = (PullToRefreshView) findViewById(R.id.video_kinds_girdview_item);
        title_video = (TextView) findViewById(R.id.title_video_kinds);
        gridView = (GridView) findViewById(R.id.gridview_new);
        // Starts over an empty list, so the grid stays blank until init() delivers data.
        baseAdapter = new Adapter_GridView_Video(kinds_videos, this, dm.widthPixels);
        gridView.setAdapter(baseAdapter);
        title_video.setText(video_type_name);
        dialog = Config.createLoadingDialog(this, "正在加载数据..");
		dialog.show() ;
		// With total and interval both 1000 ms, onTick does nothing and onFinish fires about one
		// second later to call init().
		timeCount = new TimeCount(1000, 1000).start() ;
		kindsVideobackBtn = (ImageButton) findViewById(R.id.video_kindvideo_back);
		kindsVideobackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish() ;
			}
		});
        pullToRefreshView.setOnHeaderRefreshListener(this);
        pullToRefreshView.setOnFooterRefreshListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
				// Positions line up with kinds_videos because each adapter is built from, or
				// notified about, that same list.
				Video video = kinds_videos.get(position) ;
				Intent intent = new Intent(Video_kindsActivity.this, Video_detailActivity.class) ;
				intent.putExtra("video_id", video.getVideo_id() ) ;
				startActivity(intent) ;
			}
		});
	}
	// 取消未完成的请求
	@Override
	protected void onStop() {
		super.onStop() ;
		MyApplication.cancelPendingRequests() ;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The push library's resume and pause calls are made only when MyApplication.CPU_ABI is
		// neither "x86" nor "x86_64".
		if(!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")){
			JPushInterface.onResume(this) ;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")){
			JPushInterface.onPause(this) ;
		}
	}

	// 取消未完成的请求
	@Override
	protected void onDestroy() {
		super.onDestroy() ;
		// Cancels the timer so that init() cannot run after destruction if the activity closes
		// within the first second.
		timeCount.cancel() ;
		MyApplication.cancelPendingRequests() ;
	}
	/* 初始化数据 */
	private void init(){
		//2:获取请求数据
		String json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_get_videos\",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(this)
				+ "\",\"video_type_id\":\""
				+ video_type_id + "\","
				+ "\"page_id\":\"0\",\"order\":\"created\"}}";
		String query = "json=" + json + "&sig=" + "fa";
		// Only spaces are percent-encoded; quotes and braces in the JSON go into the URL as they
		// are.
		query = query.replaceAll(" ", "%20");
		//3：请求数据
		String urlStr = "https://api.example:8080/backend/api.php?" + query;
		StringRequest request = new StringRequest(Request.Method.GET, urlStr,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("sss", ">>>>"+response.toString()) ;
						// The loading dialog closes on any reply, before parsing, so it also
						// closes when the reply cannot be parsed.
						dialog.cancel() ;
						try {
							//3.1:转为json对象
							JSONObject jsonObject = new JSONObject(response
									.toString());
							int code = jsonObject.getInt("CODE");
							// A fresh list is assigned before CODE is checked; when DATA is empty,
							// no new adapter is built and the grid keeps showing the previous one.
							kinds_videos = new ArrayList<Video>();
							if (code == 0) {
								JSONArray kinds_videosJson = jsonObject.getJSONArray("DATA");
								if (kinds_videosJson.length() > 0) {
									for (int i = 0; i < kinds_videosJson.length(); i++) {
										// Each DATA element is cast to JSONObject; getInt and
										// getString throw JSONException for a missing key, which
										// lands in the catch below.
										JSONObject kinds_videoJson = (JSONObject) kinds_videosJson.opt(i);
										Video video = new Video();
										video.setVideo_id(kinds_videoJson.getInt("VIDEO_ID"));
										video.setVideo_name(kinds_videoJson.getString("VIDEO_NAME"));
										video.setInit_pic(kinds_videoJson.getString("INIT_PIC"));
										kinds_videos.add(video);
									}
									// A new adapter and setAdapter bind the grid to the new list
									// and reset its scroll position.
									baseAdapter = new Adapter_GridView_Video(kinds_videos, Video_kindsActivity.this ,dm.widthPixels);
									gridView.setAdapter(baseAdapter);
									// Resets paging so that the next pull-up asks for page 1.
									page_id = 1 ;
								}
							} else {
								Toast.makeText(Video_kindsActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT)
										.show();
								Intent intent = new Intent(
										Video_kindsActivity.this,
										LoginActivity.class);
								// A non-zero CODE ends this screen and opens LoginActivity;
								// startActivity still works after finish() in the same callback.
								finish();
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(Video_kindsActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.cancel() ;
						Toast.makeText(Video_kindsActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						// A network failure on the first page closes the screen rather than
						// leaving it empty.
						finish() ;
					}
				});
		// Volley's timeout starts at 20000 ms and, with multiplier 1.0, doubles on each of the 3
		// retries: 20, 40, 80, then 160 seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		MyApplication.addToRequestQueue(request, this);
	}
	// 加载更多,每加载一次page_id+1
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
	
		// Runs the request 1000 ms after the pull-up gesture, on the view's thread.
		pullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				//2:获取请求数据
				String json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_get_videos\",\"data\":{\"sessid\":\""
						+ Config.getCacheSessid(Video_kindsActivity.this)
						+ "\",\"video_type_id\":\""
						+ video_type_id + "\","
						+ "\"page_id\":\""+page_id+"\",\"order\":\"created\"}}";
				String query = "json=" + json + "&sig=" + "fa";
				query = query.replaceAll(" ", "%20");
				//3：请求数据
				String urlStr = "https://api.example:8080/backend/api.php?" + query;
				StringRequest request = new StringRequest(Request.Method.GET, urlStr,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									//3.1:转为json对象
									JSONObject jsonObject = new JSONObject(response
											.toString());
									int code = jsonObject.getInt("CODE");
									if (code == 0) {
										JSONArray kinds_videosJson = jsonObject.getJSONArray("DATA");
										// An empty page shows a toast and leaves page_id
										// unchanged, so the next pull-up asks for the same page
										// again.
										if (kinds_videosJson.length() != 0) {
											for (int i = 0; i < kinds_videosJson.length(); i++) {
												JSONObject kinds_videoJson = (JSONObject) kinds_videosJson.opt(i);
												Video video = new Video();
												video.setVideo_id(kinds_videoJson.getInt("VIDEO_ID"));
												video.setVideo_name(kinds_videoJson.getString("VIDEO_NAME"));
												video.setInit_pic(kinds_videoJson.getString("INIT_PIC"));
												kinds_videos.add(video);
											}
											page_id++ ;
											// The count is read before notifying so that it
											// indexes the first new cell; with 20 items and 10
											// added, size is 20 and setSelection(20) scrolls to
											// the first appended video.
											int size = gridView.getCount() ; 
											baseAdapter.notifyDataSetChanged() ;
											gridView.setSelection(size) ;
										}else{
											Toast.makeText(Video_kindsActivity.this, "暂无更多视频", Toast.LENGTH_SHORT).show() ;
										}
									} else {
										Toast.makeText(Video_kindsActivity.this,
												"获取视频失败，请检查网络设置", Toast.LENGTH_SHORT)
												.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(Video_kindsActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(Video_kindsActivity.this,
										"网络请求失败,请检查网络配置",
										Toast.LENGTH_SHORT).show();
								// A failed pull-up also closes the whole screen.
								finish() ;
							}
						});
				MyApplication.addToRequestQueue(request, Video_kindsActivity.this);
				// The footer indicator is cleared as soon as the request is queued, not when the
				// reply arrives.
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}
	//下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
	
		pullToRefreshView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				init() ;
				// The header indicator is cleared right after init() queues its request, before
				// the reply arrives.
				pullToRefreshView.onHeaderRefreshComplete() ;
			}
		}, 1000) ;
	}
	// 返回键：取消请求并关闭页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key closes the dialog and drops queued requests; super.onKeyDown still runs
			// afterwards for every key.
			dialog.cancel() ;
			MyApplication.cancelPendingRequests() ;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	//延迟加载数据
	private class TimeCount extends CountDownTimer{
		//startTime  开始时间  interval相隔固定时间调用
		public TimeCount(long startTime ,long interval){
			super(startTime, interval) ;
		}
		@Override
		public void onFinish() {
			init() ;
		}
		@Override
		public void onTick(long millisUntilFinished) {}
	}

}
