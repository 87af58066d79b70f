/*
 * Shows a grid of hot videos fetched once from the server and opens a video's detail screen when a
 * cell is tapped. onCreate shows a loading dialog and starts a 500 ms TimeCount whose onFinish
 * calls init(). init() sends one Volley GET and, on CODE 0, builds hot_videos and a new grid
 * adapter sized by the screen width. The click handler reads from that same hot_videos list, so
 * grid positions index straight into it.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.widget.adapter.Adapter_GridView_Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video_hotvideoActivity extends Activity {
	private ImageButton hotvideo_back;
	private GridView gridView;
	private BaseAdapter baseAdapter;

	/**
	 * Stays null until the first response, then init() replaces it. The grid's adapter is built on
	 * this list, so positions reported by clicks index into it.
	 */
	private List<Video> hot_videos;
	
	/**
	 * Filled with the default display's metrics in onCreate; only widthPixels is used, and it is
	 * passed to the grid adapter.
	 */
	private DisplayMetrics dm;
	private Dialog dialog;
	private CountDownTimer timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.video_hotvideo_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_video_hot);
		
		MyApplication.addActivity(this);
		dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 

		gridView = (GridView) findViewById(R.id.gridview);
		hotvideo_back = (ImageButton) findViewById(R.id.video_hotvideo_back);

		dialog = Config.createLoadingDialog(Video_hotvideoActivity.this, "正在加载数据..");
		dialog.show();
		// The request is not sent here: TimeCount calls init() after 500 ms while the loading
		// dialog is shown.
		timeCount = new TimeCount(500, 500).start();
			
		hotvideo_back.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// position comes from the adapter built over hot_videos, so it indexes this list
				// directly; the chosen VIDEO_ID is passed on as the "video_id" extra.
				Video video=hot_videos.get(position);
				
				Intent intent = new Intent(Video_hotvideoActivity.this,Video_detailActivity.class);
				intent.putExtra("video_id", video.getVideo_id());
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pending requests are cancelled when the screen stops, and no lifecycle method here
		// starts the load again.
		MyApplication.cancelPendingRequests();
	}
	
	 @Override
		protected void onResume() {
			super.onResume();
			// JPush calls are skipped on x86 and x86_64 ABIs, with the same check in onPause.
			if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64"))
			{
				JPushInterface.onResume(this);
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64"))
			{
				JPushInterface.onPause(this);
			}
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timeCount.cancel();
		MyApplication.cancelPendingRequests();
	}
	
	/**
	 * Requests the hot video list with only the session id, without paging, and rebuilds the grid
	 * from the result.
	 */
	private void init() 
	{
		final String Json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_hot_video_more\",\"data\":"
				+ "{\"sessid\":\""
				+ Config.getCacheSessid(this)
				+ "\"}}";

		final String query = "json=" + Json + "&sig=fa";
		final String stringNew = query.replaceAll(" ", "%20");
		final String url = "https://api.eduservice.example:8080/backend/api.php?"
				+ stringNew;

		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(response.toString());
							int code = jsonObject.getInt("CODE");
							
							// A new list is created before CODE is checked; only the success path
							// fills it and hands it to an adapter.
							hot_videos=new ArrayList<Video>();
							if(code==0)
							{
								JSONArray hot_videosJson=jsonObject.getJSONArray("DATA");
								
								for(int i=0;i<hot_videosJson.length();i++)
								{
									JSONObject hot_videoJson=(JSONObject) hot_videosJson.opt(i);
									
									Video hot_Video=new Video();
									hot_Video.setVideo_id(hot_videoJson.getInt("VIDEO_ID"));
									hot_Video.setVideo_name(hot_videoJson.getString("VIDEO_NAME"));
									hot_Video.setInit_pic(hot_videoJson.getString("INIT_PIC"));
									
									hot_videos.add(hot_Video);
								}
								
								// The adapter gets the screen width in pixels from dm for laying
								// out the cells.
								baseAdapter=new Adapter_GridView_Video(hot_videos, Video_hotvideoActivity.this,dm.widthPixels);
								gridView.setAdapter(baseAdapter);
								// The grid becomes visible only when CODE is 0.
								gridView.setVisibility(View.VISIBLE);
							}else
							{
								// 1005 opens login and finishes this screen. Any other non-zero
								// code just leaves the dialog closed and the grid as it was, with
								// no message.
								if(code==1005)
								{
									Toast.makeText(Video_hotvideoActivity.this, 
													"身份过期，请重新登录",
													Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(
											Video_hotvideoActivity.this,
											LoginActivity.class);
									startActivity(intent);

									finish();
								}
							}
						}catch (JSONException e) 
						{
							e.printStackTrace();
							Toast.makeText(Video_hotvideoActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.cancel();
						Toast.makeText(Video_hotvideoActivity.this,
								"网络请求失败,请检查网络配置",
								Toast.LENGTH_SHORT).show();
						// A network failure closes the screen right after the toast.
						finish();
					}
				});

		MyApplication.addToRequestQueue(stringRequest,Video_hotvideoActivity.this);
	}
	
	/* 检测返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Unlike the comment screen, this cancels the dialog and pending requests on every
			// back press, whether or not a load is running.
			dialog.cancel();
			MyApplication.cancelPendingRequests();
			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Countdown whose only action is in onFinish; created with (500, 500) in onCreate, it calls
	 * init() once after 500 ms.
	 */
	private class TimeCount extends CountDownTimer 
	{   
        public TimeCount(long millisInFuture, long countDownInterval) 
        {   
            super(millisInFuture, countDownInterval);
        }   
  
        @Override
        public void onFinish() 
        {// 计时完毕时触发     
        	init();
        }   
  
        @Override   
        public void onTick(long millisUntilFinished)
        {// 计时过程中触发   
        }   
    }  

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
