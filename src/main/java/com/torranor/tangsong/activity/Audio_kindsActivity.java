/*
 * Shows a paged list of audio items for one category passed in the starting intent, and opens a
 * detail screen for a tapped item. The creation step shows a loading dialog and starts a
 * one-second timer, whose finish runs the first-page request. Pulling down re-runs that request
 * and rebuilds the list. Pulling up fetches the page named by page_id and appends it to the same
 * audios list that backs the adapter. Both paths use Volley string requests queued through
 * MyApplication, which also cancels pending requests when the screen stops, is destroyed or is
 * left with the back key.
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
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.widget.PullToRefreshView;
import com.torranor.tangsong.widget.PullToRefreshView.OnFooterRefreshListener;
import com.torranor.tangsong.widget.PullToRefreshView.OnHeaderRefreshListener;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_Audio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唐诗宋词音频分类列表
 */
public class Audio_kindsActivity extends Activity implements
		OnFooterRefreshListener, OnHeaderRefreshListener {

	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Backs the list adapter, so a list position is also an index into this list; it is replaced
	 * on a first-page load and appended to on a footer load.
	 */
	private List<MyAudio> audios;
	private ImageButton backBtn;//返回按钮
	private Dialog dialog;
	/**
	 * Page number the next footer load asks for; set to 1 after each first-page load and raised by
	 * one after each non-empty footer load.
	 */
	private int page_id = 1;
	/**
	 * Defaults to 1 when the intent carries no audio_type_id extra.
	 */
	private int audio_type_id;//唐诗宋词分类ID
	private String audio_type_name;//唐诗宋词分类名字
	private TextView audio_title;
	private PullToRefreshView pullToRefreshView;
	private TimeCount count;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.audio_kinds_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_media_kinds);
		MyApplication.addActivity(this);
		audio_type_id = getIntent().getIntExtra("audio_type_id", 1);
		audio_type_name = getIntent().getStringExtra("audio_type_name");
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.media_kinds_listview_item);
		audio_title = (TextView) findViewById(R.id.title_audio_kinds);
		audio_title.setText(audio_type_name);
		listView = (ListView) findViewById(R.id.media_kinds_listview);
		backBtn = (ImageButton) findViewById(R.id.media_kinds_back);
		dialog = Config.createLoadingDialog(this, "正在加载数据..");
		dialog.show();
		// The first-page request is not sent here; it runs from TimeCount.onFinish once this
		// one-second countdown ends.
		count = new TimeCount(1000, 1000);
		count.start();
		pullToRefreshView.setOnHeaderRefreshListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		
		//listview监听事件
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map straight onto audios because the same list was handed to the
				// adapter.
				MyAudio audio = audios.get(position);
				Intent intent = new Intent(Audio_kindsActivity.this,
						Audio_detailActivity.class);
				intent.putExtra("audio_id", audio.getAudio_id());
				startActivity(intent);
			}
		});
		
		//后退按钮的监听事件
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Audio_kindsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Any request still in flight is dropped on stop, and nothing reloads the list when the
		// screen comes back.
		MyApplication.cancelPendingRequests();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The push library's lifecycle hooks are called only when the device ABI is neither x86
		// nor x86_64; onPause uses the same check so the calls stay paired.
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the countdown keeps init from running after the activity is gone, for example
		// when it is closed within the first second.
		count.cancel();
		MyApplication.cancelPendingRequests();
	}
	
	/**
	 * Requests the first page (page_id "0") of the current category and, on success with rows,
	 * replaces audios and sets a new adapter.
	 */
	private void init() {
		String mod = "app";
		String ctl = "audio";
		String act = "api_get_audios";
		String params = "{\"mod\":\"" + mod + "\",\"ctl\":\"" + ctl
				+ "\",\"act\":\"" + act
				+ "\",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(Audio_kindsActivity.this)
				+ "\",\"audio_type_id\":\"" + audio_type_id
				+ "\",\"page_id\":\"0\"}}";
		String sig = "fa";
		// The query is the JSON text plus a sig field; only spaces are percent-encoded, every
		// other character goes into the URL as is.
		String allData = "json=" + params + "&sig=" + sig;
		String Url = "https://api.audio-service.example:8080/backend/api.php?" + allData.replaceAll(" ", "%20");
		StringRequest request = new StringRequest(Request.Method.GET, Url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(response
									.toString());
							int code = jsonObject.getInt("CODE");
							// CODE 0 means success; 1005 sends the user to login and closes this
							// screen; any other code only dismisses the dialog.
							if (code == 0) {
								JSONArray kinds_audiosJson = jsonObject
										.getJSONArray("DATA");
								// An empty DATA array leaves the current list and page_id as they
								// were.
								if (kinds_audiosJson.length() > 0) {
									audios = new ArrayList<MyAudio>();
									for (int i = 0; i < kinds_audiosJson
											.length(); i++) {
										JSONObject kinds_audioJson = (JSONObject) kinds_audiosJson
												.opt(i);
										MyAudio audio = new MyAudio();
										audio.setAudio_id(kinds_audioJson
												.getInt("AUDIO_ID"));
										audio.setAudio_name(kinds_audioJson
												.getString("AUDIO_NAME"));
										audio.setInit_pic(kinds_audioJson
												.getString("INIT_PIC"));
										audio.setTime(kinds_audioJson
												.getString("CREATED"));
										audios.add(audio);
									}
									adapter = new Adapter_ListView_Audio(
											audios, Audio_kindsActivity.this);
									listView.setAdapter(adapter);
										// After page 0 is shown, the next footer load asks for
										// page 1, then 2, and so on.
										page_id=1;
								}
							} else if (code == 1005) {
								Toast.makeText(Audio_kindsActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT)
										.show();
								Intent intent = new Intent(
										Audio_kindsActivity.this,
										LoginActivity.class);
								startActivity(intent);
								Audio_kindsActivity.this.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(Audio_kindsActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.cancel();
						Toast.makeText(Audio_kindsActivity.this, "网络请求失败,请检查网络配置",
								Toast.LENGTH_SHORT).show();
						// A failed first load closes the screen instead of leaving an empty list
						// behind.
						Audio_kindsActivity.this.finish();
					}
				});
		// 20000 ms timeout with up to 3 retries, applied to this first-page request only; the
		// footer request keeps Volley's default policy.
		request.setRetryPolicy(new DefaultRetryPolicy(20000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		MyApplication.addToRequestQueue(request, this);
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Waits one second before building and queueing the next-page request.
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				String mod = "app";
				String ctl = "audio";
				String act = "api_get_audios";
				String params = "{\"mod\":\"" + mod + "\",\"ctl\":\"" + ctl
						+ "\",\"act\":\"" + act
						+ "\",\"data\":{\"sessid\":\""
						+ Config.getCacheSessid(Audio_kindsActivity.this)
						+ "\",\"audio_type_id\":\"" + audio_type_id
						+ "\",\"page_id\":\"" + page_id
						+ "\"}}";
				String sig = "fa";
				String allData = "json=" + params + "&sig=" + sig;
				String Url = "https://api.audio-service.example:8080/backend/api.php?" + allData.replaceAll(" ", "%20");
				StringRequest request = new StringRequest(Request.Method.GET, Url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject jsonObject = new JSONObject(response
											.toString());
									int code = jsonObject.getInt("CODE");
									// 加载更多时追加到已有列表
									if (audios == null) {
										audios = new ArrayList<MyAudio>();
									}
									if (code == 0) {
										JSONArray kinds_audiosJson = jsonObject
												.getJSONArray("DATA");
										if (kinds_audiosJson.length() > 0) {
											for (int i = 0; i < kinds_audiosJson
													.length(); i++) {
												JSONObject kinds_audioJson = (JSONObject) kinds_audiosJson
														.opt(i);
												MyAudio audio = new MyAudio();
												audio.setAudio_id(kinds_audioJson
														.getInt("AUDIO_ID"));
												audio.setAudio_name(kinds_audioJson
														.getString("AUDIO_NAME"));
												audio.setInit_pic(kinds_audioJson
														.getString("INIT_PIC"));
												audio.setTime(kinds_audioJson
														.getString("CREATED"));
												audios.add(audio);
											}
											// Count is read before the notify, so the selection
											// lands on the last row shown before the append; with
											// 10 rows plus 5 new ones it selects index 9.
											int position = listView.getCount();
											adapter.notifyDataSetChanged();
											listView.setSelection(position - 1);
												page_id++;
										}else {
											Toast.makeText(Audio_kindsActivity.this, "暂无更多音频", Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(Audio_kindsActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
										Intent intent = new Intent(Audio_kindsActivity.this,LoginActivity.class);
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(Audio_kindsActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(Audio_kindsActivity.this,"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
							}
						});
				MyApplication.addToRequestQueue(request, Audio_kindsActivity.this);
				// Runs right after the request is queued, so the footer indicator closes before
				// the response arrives.
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Re-runs the first-page load, which rebuilds the adapter and resets page_id to 1.
				init();
				// This toast is shown as soon as the request is queued, whatever its outcome.
				Toast.makeText(Audio_kindsActivity.this, "刷新成功",
						Toast.LENGTH_SHORT).show();
				pullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancels the dialog and pending requests before finishing, then still passes the key
			// to the default handling.
			dialog.cancel();
			MyApplication.cancelPendingRequests();
			Audio_kindsActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used only for its finish callback, which delays the first load until the countdown set up in
	 * onCreate runs out.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			// With both arguments 1000, at most one tick occurs before onFinish.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
