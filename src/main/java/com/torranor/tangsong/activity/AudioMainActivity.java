/*
 * Home screen of the audio section, showing a grid of hot audios and a list of audio types fetched
 * from the server. onCreate checks for a cached session id: without one it opens the login screen
 * and finishes, otherwise it shows a loading dialog, hides the content and starts a one-second
 * timer whose finish calls init. init sends one GET request through MyApplication's queue, and its
 * response fills audios and audio_types, builds both adapters and reveals the content. The click
 * listeners index those lists by position, and pending requests are cancelled on stop, destroy and
 * the back key.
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Audio_type;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.widget.adapter.Adapter_GridView_AudioPage;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_audiotype;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频首页
 * 
 * */
public class AudioMainActivity extends Activity {
	/**
	 * Filled only by a successful response, skipping types whose id is 0; list positions map
	 * one-to-one onto this list because the list adapter is built from it.
	 */
	private List<Audio_type> audio_types ;
	private Button more_hotmediaBtn;
	/**
	 * Hot audios behind the grid, indexed by grid position in the click listener.
	 */
	private List<MyAudio> audios ;
	private GridView gridView;
	private BaseAdapter baseAdapter;
	private BaseAdapter adapter;  
	private ListView listView;
	private ImageButton backBtn;

	private EditText search;
	private Button searchBtn;
	private Dialog dialog;
	private View view;
	/**
	 * Screen metrics; only widthPixels is used, passed to the grid adapter.
	 */
	private DisplayMetrics dm ;
	/**
	 * One-shot delay before the first request; stays null when the session check redirects to
	 * login.
	 */
	private TimeCount time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE) ;
		setContentView(R.layout.audio_mainpage_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_media_mainpage);
		MyApplication.addActivity(AudioMainActivity.this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		gridView = (GridView) findViewById(R.id.hotmedia_List);
		listView = (ListView) findViewById(R.id.media_listview);
		search = (EditText) findViewById(R.id.search);
		view = findViewById(R.id.view);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		Config.cacheFirst(AudioMainActivity.this, "0");
		Config.cacheMain(AudioMainActivity.this, "2");
		// No cached session: open login and finish without loading, so the dialog and timer are
		// never created.
		if (Config.getCacheSessid(this) == null) {
			Intent intent = new Intent(AudioMainActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			dialog = Config.createLoadingDialog(AudioMainActivity.this,
					"正在加载数据..");
			dialog.show();
			// Content stays hidden until a response parses successfully and sets it visible.
			view.setVisibility(View.INVISIBLE);
			// Total 1000 ms with a 1000 ms interval, so onFinish, and with it init, runs about one
			// second after start.
			time = new TimeCount(1000, 1000);// 构造CountDownTimer对象
			time.start();
		}

		backBtn = (ImageButton) findViewById(R.id.media_mainpage_back);
		backBtn.setFocusable(true);
		backBtn.setFocusableInTouchMode(true);
		// Giving the back button focus keeps the search box from starting focused.
		backBtn.requestFocus();
		more_hotmediaBtn = (Button) findViewById(R.id.more_hotmedia);
		// 列表的点击监听
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes audio_types directly, which holds because the adapter was built
				// from exactly this list.
				Audio_type audio_type = audio_types.get(position);
				Intent intent = new Intent(AudioMainActivity.this,
						Audio_kindsActivity.class);
				intent.putExtra("audio_type_id", audio_type.getAudio_type_id());
				intent.putExtra("audio_type_name", audio_type.getType_name());
				startActivity(intent);

			}
		});
		// 搜索框监听
		search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An empty box shows a toast; otherwise the text goes to SearchResult2 under
				// "audio_key". Returning false leaves the editor action unconsumed.
				if (TextUtils.isEmpty(search.getText())) {
					Toast.makeText(AudioMainActivity.this, "输入内容不能为空", Toast.LENGTH_SHORT)
					.show();
				}else {
					Intent intent1 = new Intent(AudioMainActivity.this,
							SearchResult2.class);
					intent1.putExtra("audio_key", search.getText().toString());
					startActivity(intent1);
				}
				return false;
			}
		});
		// GridView的点击监听
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyAudio audio = audios.get(position);
				Intent intent = new Intent(AudioMainActivity.this,
						Audio_detailActivity.class);
				intent.putExtra("audio_id", audio.getAudio_id());
				startActivity(intent);

			}
		});
		// 更多热门音频点击监听
		more_hotmediaBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AudioMainActivity.this,
						Audio_hotaudioActivity.class);
				startActivity(intent);

			}
		});
		// 后退点击监听事件
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 搜索按钮的监听事件
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same check and extra as the editor action above, so changes to one should be
				// mirrored in the other.
				if (TextUtils.isEmpty(search.getText())) {
					Toast.makeText(AudioMainActivity.this, "输入内容不能为空", Toast.LENGTH_SHORT)
					.show();
				}else {
					Intent intent1 = new Intent(AudioMainActivity.this,
							SearchResult2.class);
					intent1.putExtra("audio_key", search.getText().toString());
					startActivity(intent1);
				}
				
			}
		});
	}

	/**
	 * onStop时，停止访问网络请求
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the foreground cancels outstanding requests, so the response callbacks do not
		// run for a hidden screen.
		MyApplication.cancelPendingRequests();
	}
	@Override
	protected void onResume() {
		super.onResume();
		//极光推送
        if (!MyApplication.CPU_ABI.equals("x86")
                && !MyApplication.CPU_ABI.equals("x86_64")){
			JPushInterface.onResume(this);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		//极光推送
        if (!MyApplication.CPU_ABI.equals("x86")
                && !MyApplication.CPU_ABI.equals("x86_64")){
			JPushInterface.onPause(this);
		}
	}

	/**
	 * Activity页面销毁，停止网络请求
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate redirected to login, since the timer is created only on the session
		// path.
		if (time != null) {
			time.cancel();
		}
		MyApplication.cancelPendingRequests();
	}

	/**
	 * 初始化方法
	 */
	private void init() {
		// Built by concatenation; with sessid abc the result is
		// {"mod":"app","ctl":"audio","act":"api_audio_page","data":{"sessid":"abc"}}.
		String json = "{\"mod\":\"app\"," + "\"ctl\":\"audio\","
				+ "\"act\":\"api_audio_page\"," + "\"data\":" + "{\"sessid\":"
				+ "\"" + Config.getCacheSessid(this) + "\"" + "}" + "}";
		String sig = "fa";
		// 拼接URL
		String url = "json=" + json + "&" + "sig=" + sig;
		// Only spaces are encoded; quotes, braces and colons go into the query string unchanged.
		url = url.replaceAll(" ", "%20");
		url = "https://api.audio-service.example:8080/TSJY_BackEnd/api.php" + "?" + url;
		StringRequest stringRequest = new StringRequest(Method.GET, url,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Closing the dialog first means it goes away in every branch, including a
						// parse failure.
						dialog.cancel();
						try {
							JSONObject json = new JSONObject(response);
							int code = json.getInt("CODE");
							// CODE 0 means success; any other value is handled as an expired
							// session and sends the user to login.
							if (code == 0) {
								JSONObject object = json.getJSONObject("DATA");
								// Fresh lists on each response, so the data replaces rather than
								// appends to earlier results.
								audios = new ArrayList<MyAudio>();
								audio_types = new ArrayList<Audio_type>();
								JSONArray array = object
										.getJSONArray("HOT_AUDIOS");
								for (int i = 0; i < array.length(); i++) {
									// Each entry is cast to JSONObject; a missing AUDIO_ID,
									// AUDIO_NAME or INIT_PIC throws JSONException, caught below,
									// leaving the content hidden.
									JSONObject jsonObject = (JSONObject) array
											.opt(i);
									MyAudio audio = new MyAudio();
									audio.setAudio_id(jsonObject.getInt("AUDIO_ID"));
									audio.setAudio_name(jsonObject.getString("AUDIO_NAME"));
									audio.setInit_pic(jsonObject.getString("INIT_PIC"));
									audios.add(audio);
								}
								// 实例化热门音频的适配器
								baseAdapter = new Adapter_GridView_AudioPage(audios, AudioMainActivity.this,dm.widthPixels);
								gridView.setAdapter(baseAdapter);

								// 解析音频类型
								JSONArray array1 = object
										.getJSONArray("AUDIO_TYPES");
								for (int j = 0; j < array1.length(); j++) {
									JSONObject object1 = (JSONObject) array1
											.opt(j);
									// Types with id 0 are dropped; ids [0, 3, 5] give two rows,
									// positions 0 and 1 opening types 3 and 5.
									if (object1.getInt("AUDIO_TYPE_ID") != 0) {
										Audio_type type = new Audio_type();
										type.setType_name(object1.getString("TYPE_NAME"));
										type.setAudio_type_id(object1.getInt("AUDIO_TYPE_ID"));
										audio_types.add(type);
									}

								}
								adapter = new Adapter_ListView_audiotype(audio_types, AudioMainActivity.this);
								listView.setAdapter(adapter);
								// Reached only after both arrays parse, so a partial failure never
								// reveals half-filled content.
								view.setVisibility(View.VISIBLE);
							} else {
								Toast.makeText(AudioMainActivity.this, "身份过期，请重新登录",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(AudioMainActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(AudioMainActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.cancel();
						Toast.makeText(AudioMainActivity.this, "网络请求失败,请检查网络配置",
								Toast.LENGTH_SHORT).show();
						// A network error closes the screen rather than leaving an empty page.
						finish();
					}
				});
		MyApplication.addToRequestQueue(stringRequest, AudioMainActivity.this);
	}

	// 重写返回，停止网络请求
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key closes the dialog, cancels requests and finishes; super still receives
			// the key afterwards.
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
	/**
	 * Countdown used only for its finish callback; onTick does nothing.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Called on the main thread once the delay ends, starting the page request.
			init();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

}
