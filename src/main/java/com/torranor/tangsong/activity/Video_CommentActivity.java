/*
 * Shows the comments of one video in a pull-to-refresh list and lets the user post a new one. Each
 * server call is a Volley GET whose JSON body is built by string concatenation and sent in the
 * query string; replies carry an integer CODE and, on success, a DATA array. The first page is
 * loaded by init() 500 ms after creation through TimeCount, and again on pull-down, while pull-up
 * fetches the page held in page_id and appends it. All these callbacks share the comments list and
 * adapter: init() replaces both together, while paging and posting change the current list in
 * place and notify the adapter.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Comment;
import com.torranor.tangsong.widget.CommentDialog;
import com.torranor.tangsong.widget.PullToRefreshView;
import com.torranor.tangsong.widget.PullToRefreshView.OnFooterRefreshListener;
import com.torranor.tangsong.widget.PullToRefreshView.OnHeaderRefreshListener;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video_CommentActivity extends Activity implements
		OnFooterRefreshListener, OnHeaderRefreshListener {
	/**
	 * This activity registers itself in onCreate as both the header (pull-down) and the footer
	 * (pull-up) listener of this view.
	 */
	private PullToRefreshView pullToRefreshView;
	private ListView listView;
	private ImageButton video_comment_backBtn;
	private ImageButton video_commentBtn;

	/**
	 * Backing list of the adapter. init() swaps in a new list and a new adapter together, so the
	 * adapter keeps wrapping the list held here, and footer paging and posting then add to it in
	 * place.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private BaseAdapter adapter;

	/**
	 * Taken from the "video_id" intent extra, or 1 when the extra is absent, and sent with every
	 * request this screen makes.
	 */
	private int video_id;
	/**
	 * Next page number the footer refresh asks for. init() loads page 0 and sets this to 1, and
	 * each non-empty footer page adds one: after a refresh, pulls request 1, then 2, and so on. An
	 * empty page leaves it unchanged, so the next pull asks for the same page again.
	 */
	private int page_id = 1;

	private Dialog dialog;
	/**
	 * Kept so onDestroy can cancel it; if the activity is destroyed within the first 500 ms,
	 * init() is then not called.
	 */
	private CountDownTimer timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; the custom title layout can only
		// be set after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.video_comment_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_video_comment);

		MyApplication.addActivity(this);
		Intent p_intent = getIntent();
		video_id = p_intent.getIntExtra("video_id", 1);

		pullToRefreshView = (PullToRefreshView) findViewById(R.id.video_commentRefresh);
		listView = (ListView) findViewById(R.id.video_comment_ListView);
		video_comment_backBtn = (ImageButton) findViewById(R.id.video_comment_back);
		video_commentBtn = (ImageButton) findViewById(R.id.video_commentBtn);
		adapter = new Adapter_ListView_Comment(comments, this);
		listView.setAdapter(adapter);

		// This loading dialog stays up until init() gets a response or the back key cancels it.
		dialog = Config.createLoadingDialog(Video_CommentActivity.this, "正在加载数据..");
		dialog.show();
		// The first load is not sent from onCreate itself: TimeCount calls init() from onFinish
		// once 500 ms have passed.
		timeCount = new TimeCount(500, 500).start();

		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setOnHeaderRefreshListener(this);

		video_comment_backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// 发表评论
		video_commentBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new dialog is built on each tap, and its EditText is captured by the listeners
				// below for both validation and the comment text.
				final CommentDialog mydialog = new CommentDialog(
						Video_CommentActivity.this, R.style.MyDialog);
				final EditText editText=(EditText) mydialog.getEditText();
				editText.requestFocus();
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				mydialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				mydialog.setOnPositiveListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// TextUtils.isEmpty only checks for zero length, so input made only of
							// spaces still passes and is posted.
							if (TextUtils.isEmpty(editText.getText()))
							{
								Toast.makeText(Video_CommentActivity.this,
										"输入评论不能为空",Toast.LENGTH_SHORT).show();
							} else {
								// Only the comment text goes through Config.toUnicode; sessid,
								// video_id and user_id are inserted into the JSON as they are.
								String commentUnicode=Config.toUnicode(editText.getText().toString(),false);

                                String json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_comment_video\",\"data\":{" +
                                		"\"sessid\":\""+Config.getCacheSessid(Video_CommentActivity.this)+"\"," +
                                		"\"video_id\":\""+video_id+"\"," +
                                		"\"user_id\":\""+Config.getCacheUser_id(Video_CommentActivity.this)+"\"," +
                                		"\"content\":\""+commentUnicode+"\"" +
                                		"}}";
								String query = "json=" + json + "&sig=fa";
								// Only spaces are percent-encoded before the string is used as
								// part of the URL.
								String stringNew = query.replaceAll(" ", "%20");
								String url = "https://api.eduservice.example:8080/backend/api.php?"
										+ stringNew;

								StringRequest stringRequest = new StringRequest(
										com.android.volley.Request.Method.GET,
										url,
										new Response.Listener<String>() {
											@Override
											public void onResponse(String response) {
												try {
													JSONObject jsonObject = new JSONObject(response
													.toString());
													// CODE 0 is success and 1005 opens the login screen;
													// any other code does nothing, leaving the dialog
													// open with its text.
													int code = jsonObject.getInt("CODE");

													if(code==0)
													{
														// The new comment is not read from the response: a
														// local Comment is built from cached user fields and
														// the device clock, formatted as year-month-day
														// hour:minute:second.
														SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式  
														Date now = new Date(System.currentTimeMillis());
														String nowtime = df.format(now);  

														Comment comment = new Comment();
														// The locally added comment gets the fixed id
														// 11111111 rather than an id from the server.
														comment.setComment_id(11111111);
														comment.setUser_id(Config.getCacheUser_id(Video_CommentActivity.this));
														comment.setUser_name(Config.getCacheUser_name(Video_CommentActivity.this));
														comment.setGender(Config.getCacheGender(Video_CommentActivity.this));
														comment.setContent(editText.getText().toString());
														comment.setCreated(nowtime);
														comment.setAvatar(Config.getCacheAvatar(Video_CommentActivity.this));

														// Inserting at index 0 puts the new comment at the
														// top, and setSelection(0) scrolls there so it is
														// visible.
														comments.add(0,comment);      
														adapter.notifyDataSetChanged();
										                listView.setSelection(0);
														Toast.makeText(Video_CommentActivity.this, "发表评论成功",Toast.LENGTH_SHORT).show();
														// The input dialog is dismissed only on success, so
														// for other codes the typed text stays available.
														mydialog.dismiss();
													}else{
														if(code==1005)
														{
															Toast.makeText(Video_CommentActivity.this, 
																	"身份过期，请重新登录",
																	Toast.LENGTH_SHORT).show();
															Intent intent = new Intent(
																	Video_CommentActivity.this,
																	LoginActivity.class);
															// Unlike init(), this opens login without finishing
															// the activity or dismissing the input dialog.
															startActivity(intent);
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
													Toast.makeText(Video_CommentActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
												}catch (IllegalArgumentException e) 
												{
													e.printStackTrace();
												}
											}
										},
										new Response.ErrorListener() {
											@Override
											public void onErrorResponse(
													VolleyError error) {
												// A network failure closes both the input dialog and
												// this whole screen.
												mydialog.dismiss();
												Toast.makeText(
														Video_CommentActivity.this,
														"网络请求失败,请检查网络配置",
														Toast.LENGTH_SHORT).show();
												finish();
											}
										});

								MyApplication
										.addToRequestQueue(stringRequest,Video_CommentActivity.this);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				});

				mydialog.setOnNegativeListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						mydialog.dismiss();
					}
				});

				mydialog.show();
				WindowManager m = getWindowManager();
		        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		        LayoutParams p = mydialog.getWindow().getAttributes();  //获取对话框当前的参数值
		        p.width = d.getWidth();    //宽度为屏幕宽度
		        mydialog.getWindow().setAttributes(p); 
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Requests still in flight when the screen is stopped are cancelled, and neither onStart
		// nor onResume calls init() again.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timeCount.cancel();
		MyApplication.cancelPendingRequests();
	}

	/**
	 * Loads page 0 of this video's comments and replaces the whole list. It is called by TimeCount
	 * after creation and by the pull-down refresh.
	 */
	private void init() {
		final String Json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_get_video_comments\",\"data\":"
				+ "{\"sessid\":\""
				+ Config.getCacheSessid(this)
				+ "\",\"video_id\":\"" + video_id + "\",\"page_id\":\"" + 0 + "\"}}";
		final String query = "json=" + Json + "&sig=fa";
		final String stringNew = query.replaceAll(" ", "%20");
		final String url = "https://api.eduservice.example:8080/backend/api.php?"
				+ stringNew;

		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Cancelled on every response, including refreshes that run after the
						// dialog has already been closed.
						dialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(
									response.toString());
							int code = jsonObject.getInt("CODE");

							// A new list is created before CODE is checked, but it is attached to
							// a new adapter only on the success path below.
							comments = new ArrayList<Comment>();
							if (code == 0) 
							{
								JSONArray DATA = jsonObject.getJSONArray("DATA");
								for (int i = 0; i < DATA.length(); i++)
								{
									// opt(i) is cast directly, so each DATA entry is expected to
									// be a JSON object.
									JSONObject commentJson = (JSONObject) DATA.opt(i);

									Comment comment = new Comment();
									comment.setComment_id(commentJson.getInt("VIDEO_COMMENT_ID"));
									comment.setUser_id(commentJson.getString("USER_ID"));
									comment.setUser_name(commentJson.getString("USERNAME"));
									comment.setGender(commentJson.getString("GENDER"));
									comment.setContent(commentJson.getString("CONTENT"));
									comment.setCreated(commentJson.getString("CREATED"));
									comment.setAvatar(commentJson.getString("AVATAR"));

									comments.add(comment);
								}

								// A new adapter is built over the new list instead of notifying
								// the old one, so the old adapter and list are dropped.
								adapter = new Adapter_ListView_Comment(
										comments, Video_CommentActivity.this);
								listView.setAdapter(adapter);

								// Page 0 has been loaded, so the next pull-up asks for page 1.
								page_id = 1;
							} else 
							{
								// Any non-zero CODE is handled as an expired session here; login
								// is opened and this screen finished. Paging and posting react
								// only to 1005.
								Toast.makeText(Video_CommentActivity.this,
										"身份过期，请重新登录",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										Video_CommentActivity.this,
										LoginActivity.class);
								startActivity(intent);

								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(Video_CommentActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed first load or refresh closes the screen instead of leaving an
						// empty list.
						dialog.cancel();
						Toast.makeText(Video_CommentActivity.this,
								"网络请求失败,请检查网络配置",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});

		MyApplication.addToRequestQueue(stringRequest,
				Video_CommentActivity.this);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The request is sent 1000 ms after the pull, from the refresh view's own message queue.
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				final String Json = "{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_get_video_comments\",\"data\":"
						+ "{\"sessid\":\""
						+ Config.getCacheSessid(Video_CommentActivity.this)
						+ "\",\"video_id\":\""
						+ video_id
						+ "\",\"page_id\":\"" + page_id + "\"}}";
				final String query = "json=" + Json + "&sig=fa";
				final String stringNew = query.replaceAll(" ", "%20");
				final String url = "https://api.eduservice.example:8080/backend/api.php?"
						+ stringNew;

				StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
						url, new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject jsonObject = new JSONObject(
											response.toString());
									int code = jsonObject.getInt("CODE");

									if (code == 0) 
									{
										JSONArray DATA = jsonObject.getJSONArray("DATA");
										// An empty page shows a "no more" message and leaves
										// page_id unchanged.
										if(DATA.length()>0)
										{
											for (int i = 0; i < DATA.length(); i++)
											{
												JSONObject commentJson = (JSONObject) DATA.opt(i);
	
												Comment comment = new Comment();
												comment.setComment_id(commentJson.getInt("VIDEO_COMMENT_ID"));
												comment.setUser_id(commentJson.getString("USER_ID"));
												comment.setUser_name(commentJson.getString("USERNAME"));
												comment.setGender(commentJson.getString("GENDER"));
												comment.setContent(commentJson.getString("CONTENT"));
												
												comment.setCreated(commentJson.getString("CREATED"));
												
												comment.setAvatar(commentJson.getString("AVATAR"));
	
												comments.add(comment);
											}
		
											// The row count is read before the new rows are shown,
											// so the selection lands on the last old row. With 10
											// rows shown and 10 more added, count is 10 and row 9
											// is selected, with the new rows below it.
											int count=listView.getCount();
											adapter.notifyDataSetChanged();
											listView.setAdapter(adapter);
											listView.setSelection(count-1);
											
											page_id++;
										}else
										{
											Toast.makeText(
													Video_CommentActivity.this, "无更多评论",
													Toast.LENGTH_SHORT).show();
										}
									} else if (code == 1005) 
									{
										Toast.makeText(Video_CommentActivity.this,
												"身份过期，请重新登录",
												Toast.LENGTH_SHORT).show();
										Intent intent = new Intent(
												Video_CommentActivity.this,
												LoginActivity.class);
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(Video_CommentActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// A failed page load only shows a toast; the screen and its loaded
								// rows stay.
								Toast.makeText(
										Video_CommentActivity.this,
										"网络请求失败,请检查网络配置",
										Toast.LENGTH_SHORT).show();
							}
						});

				MyApplication.addToRequestQueue(stringRequest,Video_CommentActivity.this);
				// The footer indicator is closed as soon as the request is queued, before any
				// response arrives.
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After 1000 ms this reloads through init(). The success toast and closing the indicator
		// both happen right after queueing, whatever the response turns out to be.
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();

				Toast.makeText(Video_CommentActivity.this, "刷新成功",Toast.LENGTH_SHORT).show();
				pullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/* 检测返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requests are cancelled only when the loading dialog is still up; the activity is
		// finished in either case and the key is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dialog.isShowing()) {
				dialog.cancel();
				MyApplication.cancelPendingRequests();
			}

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// JPush is skipped on x86 and x86_64 ABIs; onPause makes the same check, so resume and
		// pause calls stay paired.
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

	/**
	 * Countdown whose only action is in onFinish; created with (500, 500) in onCreate, it calls
	 * init() once after 500 ms.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			init();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程中触发
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
