/*
 * Shows a pull-to-refresh list of texts for the category given by the caller's text_type_id extra.
 * After a one-second countdown, init fetches page 0 from the backend and installs a fresh adapter.
 * Pulling the footer fetches the page numbered page_id and appends its rows to the shared texts
 * list, while pulling the header reruns init. Both paths share texts, adapter and page_id, so
 * footer loads rely on init having filled them first. A non-zero CODE in any response opens
 * LoginActivity, and pending requests are cancelled on stop, destroy and back.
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
import android.view.Window;
import android.widget.AdapterView;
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
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.widget.PullToRefreshView;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_Book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//分类
public class Book_kindsActivity extends Activity implements	PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	private BaseAdapter adapter;
	private PullToRefreshView pullToRefreshView;
	private ImageButton backBtn;
	private TextView text_title;
	private ListView listView;
	/**
	 * Rows behind the list. init replaces this list, footer loads append to it, and item clicks
	 * index into it by position.
	 */
	private List<Text> texts;
	private Dialog dialog;
	/**
	 * Delays the first load by one second. It is cancelled in onDestroy so init does not run after
	 * the screen is gone.
	 */
	private CountDownTimer timeCount;
	/**
	 * Sent as text_type_id in every request. It is 0 when the launching intent carries no such
	 * extra.
	 */
	private int text_type_id;
	private String text_type_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.book_kinds_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_book_kinds);
		MyApplication.addActivity(this);
		text_type_id = getIntent().getIntExtra("text_type_id", 0);
		text_type_name = getIntent().getStringExtra("text_type_name");
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.book_kinds_listview_item);
		listView = (ListView) findViewById(R.id.book_kinds_listview);
		backBtn = (ImageButton) findViewById(R.id.book_kinds_back);
 		text_title = (TextView) findViewById(R.id.title_text_kinds);
		// Stays visible until init's success or error callback cancels it, or until back is
		// pressed.
		dialog=Config.createLoadingDialog(this, "\u6b63\u5728\u52a0\u8f7d\u6570\u636e..");
		dialog.show();
		text_title.setText(text_type_name);
		// With a length of 1000 ms and a tick of 1000 ms, onTick does nothing and onFinish calls
		// init once after about one second.
		timeCount=new TimeCount(1000,1000).start();
		
		pullToRefreshView.setOnHeaderRefreshListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Book_kindsActivity.this,Book_detailActivity.class);
				// The adapter is built from this same texts list, so a row's position matches its
				// index in texts.
				intent.putExtra("text_id", texts.get(position).getText_id());
				startActivity(intent);
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush lifecycle calls are skipped when MyApplication reports an x86 or x86_64 ABI;
		// onPause applies the same check.
		if(!(MyApplication.CPU_ABI.equals("x86") || MyApplication.CPU_ABI.equals("x86_64")))
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(!(MyApplication.CPU_ABI.equals("x86") || MyApplication.CPU_ABI.equals("x86_64")))
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a countdown that may still be pending, so a late onFinish cannot start init.
		timeCount.cancel();
		MyApplication.cancelPendingRequests();
	}

	private void init(){
		// page_id is fixed at 0 here, so init always reloads the first page whatever page_id
		// holds.
		String str = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_get_texts\","
				+ "\"data\":{\"sessid\":\""+ Config.getCacheSessid(this) + "\","
				+ "\"text_type_id\":\""+text_type_id+"\",\"page_id\":\"0\"}}";
		String jsonStr = "json=" + str + "&sig=fa";
		// Only spaces are escaped before the string is put into the query.
		jsonStr = jsonStr.replaceAll(" ", "%20");
		String URLHttp = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + jsonStr;
		StringRequest request=new StringRequest(Request.Method.GET, URLHttp,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.cancel();
						try {
							JSONObject obj = new JSONObject(response.toString());
							int CODE = obj.getInt("CODE");
							// A new list is made on every response, so a header refresh does not
							// add duplicate rows. The adapter is rebuilt only when DATA is
							// non-empty.
							texts=new ArrayList<Text>();
							if(CODE==0){
								JSONArray kinds_textsJson=obj.getJSONArray("DATA");
								if(kinds_textsJson.length()>0){
									for(int i = 0; i < kinds_textsJson.length(); i++){
										JSONObject kinds_textJson=(JSONObject) kinds_textsJson.opt(i);
										Text text=new Text();
										text.setText_id(kinds_textJson.getInt("TEXT_ID"));
										text.setText_name(kinds_textJson.getString("TEXT_NAME"));
										text.setInit_pic(kinds_textJson.getString("INIT_PIC"));
										text.setTime(kinds_textJson.getString("UPDATE_TIME"));
										texts.add(text);
									}
									adapter=new Adapter_ListView_Book(texts,Book_kindsActivity.this);
									listView.setAdapter(adapter);
									// The next footer pull asks for page 1. For example, init
									// loads page 0, then pulls request pages 1, 2 and so on.
									page_id=1;
								}
							} else {
                        		// Any non-zero CODE takes this branch. It opens LoginActivity and
                        		// closes this screen.
                        		Toast.makeText(Book_kindsActivity.this, "\u8eab\u4efd\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55", Toast.LENGTH_SHORT).show();
                        		Intent intent=new Intent(Book_kindsActivity.this,LoginActivity.class);
                        		startActivity(intent);
                        		finish();
                        	}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(Book_kindsActivity.this, "\u6570\u636e\u89e3\u6790\u5931\u8d25", Toast.LENGTH_SHORT).show();
						}
					}
				},new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.cancel();
						Toast.makeText(Book_kindsActivity.this, "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc\u914d\u7f6e", Toast.LENGTH_SHORT).show();
						// Runs only after the retry policy is used up, and closes the screen
						// because the list has no data.
						finish();
					}
				});
		// Each attempt waits up to 20 seconds. Volley retries up to 3 more times, growing the
		// timeout by the default backoff multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 3,  
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		MyApplication.addToRequestQueue(request,this);
	}

	private int page_id=1;
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Runs the load one second after the pull, on the view's thread.
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// load the next page and append it to the list
				String str = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_get_texts\","
						+ "\"data\":{\"sessid\":\""+ Config.getCacheSessid(Book_kindsActivity.this) + "\","
						+ "\"text_type_id\":\""+text_type_id+"\",\"page_id\":\""+page_id+"\"}}";
				String jsonStr = "json=" + str + "&sig=fa";
				jsonStr = jsonStr.replaceAll(" ", "%20");
				String URLHttp = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + jsonStr;
				StringRequest request=new StringRequest(Request.Method.GET, URLHttp,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject obj = new JSONObject(response.toString());
									int CODE = obj.getInt("CODE");
									if(CODE==0){
										JSONArray kinds_textsJson=obj.getJSONArray("DATA");
										if(kinds_textsJson.length()>0){
											for(int i = 0; i < kinds_textsJson.length(); i++){
												JSONObject kinds_textJson=(JSONObject) kinds_textsJson.opt(i);
												Text text=new Text();
												text.setText_id(kinds_textJson.getInt("TEXT_ID"));
												text.setText_name(kinds_textJson.getString("TEXT_NAME"));
												text.setInit_pic(kinds_textJson.getString("INIT_PIC"));
												text.setTime(kinds_textJson.getString("UPDATE_TIME"));
												texts.add(text);
											}
											// The count is read before notifyDataSetChanged, so
											// the selection is placed from the row count before
											// the new rows were added.
											int lastItem = listView.getCount();
											adapter.notifyDataSetChanged();
											listView.setSelection(lastItem - 1);
											// Advances only when rows arrived, so after an empty
											// page the next pull asks for the same page again.
											page_id++;
										}else{
											Toast.makeText(Book_kindsActivity.this, "\u6682\u65e0\u66f4\u591a\u56fe\u6587", Toast.LENGTH_SHORT).show();
										}
									} else {
										// Unlike init, this branch opens LoginActivity without
										// finishing this screen.
										Toast.makeText(Book_kindsActivity.this, "\u8eab\u4efd\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55", Toast.LENGTH_SHORT).show();
										Intent intent=new Intent(Book_kindsActivity.this,LoginActivity.class);
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(Book_kindsActivity.this, "\u6570\u636e\u89e3\u6790\u5931\u8d25", Toast.LENGTH_SHORT).show();
								}
							}
						},new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(Book_kindsActivity.this, "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc\u914d\u7f6e", Toast.LENGTH_SHORT).show();
							}
						});
				MyApplication.addToRequestQueue(request,Book_kindsActivity.this);
				// Marks the footer done as soon as the request is queued, not when the response
				// arrives.
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
				// The toast and the header completion run right after init queues its request,
				// before any response arrives, so they appear even if the load then fails.
				Toast.makeText(Book_kindsActivity.this, "\u5237\u65b0\u6210\u529f", Toast.LENGTH_SHORT).show();
				pullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Closes the dialog and drops queued requests before finishing, so no callback touches
			// the list after the screen closes.
			dialog.cancel();
			MyApplication.cancelPendingRequests();
			finish();
		}
		// Back is still passed to super, even after finish has been called.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * One-shot timer used only to start init. Its tick callback is left empty.
	 */
	private class TimeCount extends CountDownTimer{

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			init();
		}
		@Override
		public void onTick(long millisUntilFinished) {}
	}
	
}
