/*
 * Shows the videos that match a search key handed over by the launching Intent. onCreate sets up
 * the custom title bar and reads the key, then init sends one GET search request through the
 * app-wide Volley queue. The response listener parses the reply into results and binds it to the
 * list through Adapter_result. Tapping a row reads the same results list to open
 * Video_detailActivity with that row's ID. The request is sent only from onCreate, and pending
 * requests are cancelled in onStop and onDestroy.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.torranor.tangsong.model.Search_result;
import com.torranor.tangsong.widget.adapter.Adapter_result;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果
 */
public class SearchResult1 extends Activity {

	private ImageButton searchresult_back;
	private ListView listView;
	/**
	 * Written only by the response listener, which replaces it with a new list on every reply. It
	 * stays null until a reply arrives. The click listener indexes into it by row position.
	 */
	private ArrayList<Search_result> results;
	private BaseAdapter baseAdapter;
	private TextView title_searchTv;
	private String video_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which is why
		// this call comes first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.searchresult);
		// 注意要在setContentView之后
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_searchresult1);
		listView = (ListView) findViewById(R.id.resultListview);
		MyApplication.addActivity(SearchResult1.this);
		searchresult_back = (ImageButton) findViewById(R.id.searchresult1_back);
		title_searchTv = (TextView) findViewById(R.id.title_searchTv);

		Intent intent = getIntent();
		// This key labels the title bar and also becomes the key field of the search query.
		video_key = intent.getStringExtra("video_key");
		title_searchTv.setText("“" + video_key + "”的搜索结果");

		searchresult_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		init();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row position maps straight onto results because the adapter was built from this
				// same list. The integer read from the reply's ID field goes to the detail screen
				// as the "video_id" extra.
				Search_result search_result = results.get(position);

				Intent intent = new Intent(SearchResult1.this,
						Video_detailActivity.class);
				intent.putExtra("video_id", search_result.getId());
				startActivity(intent);

			}
		});

	}

	/**
	 * Builds the search request and queues it. The reply is handled later on the listeners below,
	 * so nothing is shown when this method returns.
	 */
	private void init() {

		// The JSON text is put together by concatenation. The cached session id and the key (after
		// Config.toUnicode) are placed between quotes, type is fixed to videos, and page_id is
		// fixed to 0, so only the first page is ever asked for.
		String json = "{\"mod\":\"app\",\"ctl\":\"general\",\"act\":\"api_search\",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(SearchResult1.this)
				+ "\",\"type\":\"videos\",\"key\":\""
				+ Config.toUnicode(video_key, false)
				+ "\",\"page_id\":\"0\"}}";
		String sig = "fa";
		String url_base = "json=" + json + "&sig=" + sig;
		// Only spaces are percent-encoded. For example, "a b" becomes "a%20b", while braces,
		// quotes and colons go into the query string unchanged.
		url_base = url_base.replaceAll(" ", "%20");
		url_base = "https://api.edu-app.example:8080/BackEnd/api.php" + "?" + url_base;
		StringRequest request = new StringRequest(Request.Method.GET, url_base,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// 取得json数据
						Log.i("result1111", ">>>>>>>>>>>>>>>>>>"
								+ response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code = jsonObject.getInt("CODE");
							// The list is replaced before CODE is checked, so any reply discards
							// earlier results, even one with an error code.
							results = new ArrayList<Search_result>();
							// CODE 0 carries a DATA array. CODE 1005, reported as an expired
							// identity, sends the user to LoginActivity and closes this screen.
							// Any other code falls through without a message.
							if (code == 0) {
								JSONArray resultsJson = jsonObject
										.getJSONArray("DATA");
								if (resultsJson.length() > 0) {
									for (int i = 0; i < resultsJson
											.length(); i++) {
										// Each row needs an integer ID and string NAME and TYPE
										// fields. A missing field throws JSONException, which ends
										// the loop and jumps to the catch below, so the adapter is
										// never set.
										JSONObject resultJson = (JSONObject) resultsJson
												.opt(i);

										Search_result search_result = new Search_result();

										search_result.setId(resultJson
												.getInt("ID"));
										search_result.setName(resultJson
												.getString("NAME"));
										search_result.setType(resultJson
												.getString("TYPE"));
										results.add(search_result);

									}

									baseAdapter = new Adapter_result(results,
											SearchResult1.this);
									listView.setAdapter(baseAdapter);

								} else {

									// An empty DATA array only shows a toast. No adapter is
									// attached, so the list stays blank.
									Toast.makeText(SearchResult1.this,
											"暂无相关视频", Toast.LENGTH_SHORT)
											.show();
								}
							} else if (code == 1005) {
								Toast.makeText(SearchResult1.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT)
										.show();
								Intent intent = new Intent(SearchResult1.this,
										LoginActivity.class);
								startActivity(intent);
								finish();

							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SearchResult1.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Any Volley error shows a toast and then closes this screen.
						Toast.makeText(SearchResult1.this, "网络请求失败,请检查网络配置",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});

		// 将请求加入全局队列
		MyApplication.addToRequestQueue(request, this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The same call is made in onDestroy. Because init runs only from onCreate, a search
		// cancelled here is not sent again when the screen comes back to the foreground.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush resume tracking is skipped on x86 and x86_64 ABIs. onPause uses the same test, so
		// the two calls stay paired.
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
		MyApplication.cancelPendingRequests();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish() runs for the back key, and the event is still passed to super, so other
			// keys keep their default handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
