/*
 * Lists hot audio items fetched from the backend and opens Audio_detailActivity for the tapped
 * one. onCreate shows a loading dialog and starts a 500 ms TimeCount whose finish calls init. init
 * sends one Volley GET carrying the cached sessid, builds audios from DATA and attaches a new
 * Adapter_ListView_Audio. Any nonzero CODE sends the user to LoginActivity, and a network error
 * closes the screen.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_Audio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio_hotaudioActivity extends Activity {
	private ImageButton backBtn;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Null until init first parses a response. Rows exist only after the adapter built from this
	 * list is set, so click positions index it directly.
	 */
	private List<MyAudio> audios;
	private Dialog dialog;
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.audio_hotmedia_layout);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_media_hot);
		MyApplication.addActivity(this);
		backBtn = (ImageButton) this.findViewById(R.id.media_hotmedia_back);
		listView = (ListView) this.findViewById(R.id.media_hot_listview);
		dialog = Config.createLoadingDialog(this, "正在加载数据..");
		dialog.show();
		// 500 ms total with a 500 ms interval gives one onFinish, so init runs half a second after
		// creation.
		time = new TimeCount(500, 500);// 构造CountDownTimer对象
		time.start();
		// 跳转到详情
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyAudio audio = audios.get(position);
				Intent intent = new Intent(Audio_hotaudioActivity.this,
						Audio_detailActivity.class);
				// Passed under the key "audio_id", the same key Audio_CommentActivity reads for
				// its item.
				intent.putExtra("audio_id", audio.getAudio_id());
				startActivity(intent);
			}
		});
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Audio_hotaudioActivity.this.finish();// 返回
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks MyApplication to cancel pending requests when the screen is left. Nothing reloads
		// on return.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush lifecycle calls are skipped when CPU_ABI is x86 or x86_64.
		if (!MyApplication.CPU_ABI.equals("x86")
				&& !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86")
				&& !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so init cannot run after the activity is destroyed.
		time.cancel();
		MyApplication.cancelPendingRequests();
	}

	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			init();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	// 音频课程
	private void init() {
		// Only the cached sessid is sent; no page number is part of this request.
		String json = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_hot_audio_more\",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(this) + "\"}}";
		String sent = ("json=" + json + "&sig=fa").replaceAll(" ", "%20");
		String url = "https://api.example:8080/backend/api.php?" + sent;
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The loading dialog closes on any response, before parsing.
						dialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(response
									.toString());
							int code = jsonObject.getInt("CODE");
							// A new list is made before CODE is checked.
							audios = new ArrayList<MyAudio>();
							if (code == 0) {
								JSONArray kinds_audiosJson = jsonObject
										.getJSONArray("DATA");
								for (int i = 0; i < kinds_audiosJson.length(); i++) {
									JSONObject kinds_audioJson = (JSONObject) kinds_audiosJson
											.opt(i);
									MyAudio hot_audio = new MyAudio();
									hot_audio.setAudio_id(kinds_audioJson
											.getInt("AUDIO_ID"));
									hot_audio.setAudio_name(kinds_audioJson
											.getString("AUDIO_NAME"));
									hot_audio.setInit_pic(kinds_audioJson
											.getString("INIT_PIC"));
									// The CREATED value is stored through setTime.
									hot_audio.setTime(kinds_audioJson
											.getString("CREATED"));
									audios.add(hot_audio);
								}
								adapter = new Adapter_ListView_Audio(audios,
										Audio_hotaudioActivity.this);
								listView.setAdapter(adapter);
								// The list is shown only after its adapter is set.
								listView.setVisibility(View.VISIBLE);
							} else {
								// Any nonzero CODE opens LoginActivity and finishes this activity.
								Toast.makeText(Audio_hotaudioActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										Audio_hotaudioActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}
						} catch (JSONException e) {
							// A missing key ends the loop before setAdapter, so no list is shown,
							// only the toast.
							e.printStackTrace();
							Toast.makeText(Audio_hotaudioActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.cancel();
						Toast.makeText(Audio_hotaudioActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						// A network failure closes the screen after the toast.
						finish();
					}
				});
		MyApplication.addToRequestQueue(request, Audio_hotaudioActivity.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the loading dialog and pending requests before finishing, then still passes
		// the event to super.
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
