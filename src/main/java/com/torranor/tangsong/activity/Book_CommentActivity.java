/*
 * Shows the comments on one text, identified by the "text_id" intent extra, and lets the user post
 * a new comment. All data comes from a JSON-over-GET API through Volley. onCreate shows a loading
 * dialog and starts a 500 ms timer, and the timer's onFinish calls init(), which loads page 0 and
 * builds a fresh list and adapter. A header pull re-runs init(), while a footer pull fetches
 * page_id and appends to the same list. A successful post inserts a locally built Comment at the
 * top. The comments list, the adapter and page_id are shared by all of these paths, and the footer
 * and post paths update the list and adapter that init() created.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Comment;
import com.torranor.tangsong.widget.CommentDialog;
import com.torranor.tangsong.widget.PullToRefreshView;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as both listeners of the PullToRefreshView, so pulling down calls
 * onHeaderRefresh and pulling up calls onFooterRefresh.
 */
public class Book_CommentActivity extends Activity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private ListView listView;
	/**
	 * Backing list for the adapter. init() replaces it with a new list, while the footer and post
	 * paths change it in place and then call notifyDataSetChanged.
	 */
	private List<Comment> comments;
	private BaseAdapter adapter;
	private PullToRefreshView pullToRefreshView;
	/**
	 * Read from the intent with a default of 0 when the extra is absent, and sent as "text_id" in
	 * every request this screen makes.
	 */
	private int text_id;
	/**
	 * Loading dialog shown in onCreate and cancelled by either init() callback or by the back key.
	 */
	private Dialog mydialog;
	private CountDownTimer timeCount;
	private ImageButton book_comment_backBtn;
	private ImageButton book_commentBtn;
	/**
	 * Next page the footer pull asks for. init() loads page 0 and resets this to 1, and each
	 * non-empty footer page adds one: after init it is 1, a page of 10 makes it 2, and an empty
	 * page leaves it at 2.
	 */
	private int page_id = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title layout to be applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.book_comment_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_book_comment);
		// 添加该Activity到Activity栈
		MyApplication.addActivity(this);
		// 初始化UI
		text_id = getIntent().getIntExtra("text_id", 0);
		listView = (ListView) findViewById(R.id.book_comment_ListView);
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.book_commentRefresh);
		book_comment_backBtn = (ImageButton) findViewById(R.id.book_comment_back);
		book_commentBtn = (ImageButton) findViewById(R.id.book_commentBtn);
		// UI设置
		mydialog = Config.createLoadingDialog(this, "正在加载数据..");// 实例化加载dialog
		mydialog.show();
		// One 500 ms interval means onFinish fires once after about half a second and calls
		// init(), so the first load starts after the loading dialog is already visible.
		timeCount = new TimeCount(500, 500).start();
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		// 监听事件
		// 返回
		book_comment_backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 评论
		book_commentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final CommentDialog dialog = new CommentDialog(
						Book_CommentActivity.this, R.style.MyDialog);
				// The keyboard is forced visible so the user can type as soon as the dialog opens.
				EditText editText = (EditText) dialog.getEditText();
				editText.requestFocus();
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				final EditText editText1 = editText;
				dialog.setOnPositiveListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Only empty text is rejected, so a comment made only of spaces passes
							// and is sent.
							if (TextUtils.isEmpty(editText1.getText())) {
								Toast.makeText(Book_CommentActivity.this,
										"输入评论不能为空", Toast.LENGTH_SHORT).show();
							} else {

								// The text goes through Config.toUnicode before being spliced into
								// the hand-built JSON string, alongside the cached session id and
								// user id.
								String str = Config.toUnicode(editText1
										.getText().toString(), false);
								String jsonString = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_comment_text\",\"data\":{"
										+ "\"sessid\":\""
										+ Config.getCacheSessid(Book_CommentActivity.this)
										+ "\",\"text_id\":\""
										+ text_id
										+ "\",\"user_id\":\""
										+ Config.getCacheUser_id(Book_CommentActivity.this)
										+ "\",\"content\":\"" + str + "\"}}";
								String request_body = "json=" + jsonString
										+ "&sig=fa";
								// Only spaces are replaced with %20, and the rest of the query
								// string is used as built.
								request_body = request_body.replaceAll(" ",
										"%20");
								String final_url = "https://api.app-backend.example:8080/backend/api.php" + "?"
										+ request_body;
								StringRequest stringRequest = new StringRequest(
										Request.Method.GET,
										final_url,
										new Response.Listener<String>() {
											@Override
											public void onResponse(
													String response) {
												try {
													JSONObject jsonObject = new JSONObject(
															response.toString());
													// CODE 0 means posted, 1005 sends the user to login,
													// and any other value shows a failure toast and
													// closes the dialog.
													int CODE = jsonObject
															.getInt("CODE");
													if (CODE == 0) {
														SimpleDateFormat format = new SimpleDateFormat(
																"yyyy-MM-dd HH:mm:ss");
														long lcc_time = System
																.currentTimeMillis();
														Date nowTime = new Date(
																lcc_time);
														String time = format
																.format(nowTime);
														// The shown comment is built locally from cached
														// user fields and the current time formatted as
														// yyyy-MM-dd HH:mm:ss. Nothing is read from the
														// response except CODE, and the id is a fixed value.
														Comment comment = new Comment();
														comment.setComment_id(11111111);
														comment.setUser_id(Config.getCacheUser_id(Book_CommentActivity.this));
														comment.setUser_name(Config.getCacheUser_name(Book_CommentActivity.this));
														comment.setGender(Config.getCacheGender(Book_CommentActivity.this));
														comment.setContent(editText1
																.getText().toString());
														comment.setCreated(time);
														comment.setAvatar(Config.getCacheAvatar(Book_CommentActivity.this));
														// Inserting at index 0 and then selecting row 0 puts
														// the new comment at the top and scrolls to it.
														comments.add(0, comment);
														adapter.notifyDataSetChanged();
														listView.setSelection(0);
														Toast.makeText(Book_CommentActivity.this, "发表评论成功", Toast.LENGTH_SHORT).show();
														dialog.dismiss();
													} else if (CODE == 1005) {
														Toast.makeText(Book_CommentActivity.this,
																"身份过期，请重新登录",
																Toast.LENGTH_SHORT)
																.show();
														// On 1005 the dialog stays open and this activity is
														// not finished, so login opens on top of it.
														Intent intent = new Intent(
																Book_CommentActivity.this,
																LoginActivity.class);
														startActivity(intent);
													} else {
														Toast.makeText(
																Book_CommentActivity.this,
																"发表评论失败",
																Toast.LENGTH_SHORT)
																.show();
														dialog.dismiss();
													}
												} catch (JSONException e) {
													e.printStackTrace();
													Toast.makeText(Book_CommentActivity.this,
															"数据解析失败", Toast.LENGTH_SHORT).show();
												} catch (IllegalArgumentException e) {
													e.printStackTrace();
												}
											}
										}, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(
													VolleyError error) {
												Toast.makeText(Book_CommentActivity.this,
														"网络请求失败,请检查网络配置",
														Toast.LENGTH_SHORT).show();
											}
										});
								// Response and error callbacks run later, so this click handler
								// returns while the dialog is still showing.
								MyApplication.addToRequestQueue(stringRequest,
										Book_CommentActivity.this);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				});
				dialog.setOnNegativeListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
				// Widens the dialog to the full display width.
				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.width = display.getWidth(); // 设置宽度
				dialog.getWindow().setAttributes(lp);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 从Activity request queue中移除所有的request,停止下载
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush session timing is only reported when the ABI from MyApplication is not x86 or
		// x86_64. The same check guards onPause so the calls stay paired.
		if (!MyApplication.CPU_ABI.equals("x86")
				&& !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(Book_CommentActivity.this);// 统计时长
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86")
				&& !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(Book_CommentActivity.this);// 统计时长
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer keeps init() from firing if the activity is destroyed within the
		// first 500 ms.
		timeCount.cancel();
		// 从Activity request queue中移除所有的request,停止下载
		MyApplication.cancelPendingRequests();
	}

	/**
	 * 
	 * 初始化数据
	 */
	private void init() {
		// Same request as the footer path, but always page 0.
		String jsonString = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_get_text_comments\",\"data\":{"
				+ "\"sessid\":\""
				+ Config.getCacheSessid(Book_CommentActivity.this)
				+ "\",\"text_id\":\"" + text_id + "\",\"page_id\":\"0\"}}";
		String request_body = "json=" + jsonString + "&sig=fa";
		request_body = request_body.replaceAll(" ", "%20");
		String final_url = "https://api.app-backend.example:8080/backend/api.php" + "?" + request_body;
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				final_url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The loading dialog is dismissed on both success and error, so it never
						// outlives the first response.
						mydialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(
									response.toString());
							int CODE = jsonObject.getInt("CODE");
							// A new list and a new adapter each time, so a header refresh replaces
							// every shown comment, including locally posted ones.
							comments = new ArrayList<Comment>();
							if (CODE == 0) {
								JSONArray DATA = jsonObject.getJSONArray("DATA");
								for (int i = 0; i < DATA.length(); i++) {
									JSONObject commentJson = (JSONObject) DATA
											.opt(i);
									Comment comment = new Comment();
									comment.setComment_id(commentJson
											.getInt("TEXT_COMMENT_ID"));
									comment.setUser_id(commentJson
											.getString("USER_ID"));
									comment.setUser_name(commentJson
											.getString("USERNAME"));
									comment.setGender(commentJson
											.getString("GENDER"));
									comment.setContent(commentJson
											.getString("CONTENT"));
									comment.setCreated(commentJson
											.getString("CREATED"));
									comment.setAvatar(commentJson
											.getString("AVATAR"));
									comments.add(comment);
								}
								// The adapter is created only here, so later footer and post
								// updates act on the adapter set by the most recent successful
								// init().
								adapter = new Adapter_ListView_Comment(
										comments, Book_CommentActivity.this);
								listView.setAdapter(adapter);
								page_id = 1;
							} else {
								// Every non-zero CODE is treated here as an expired session: login
								// is opened and this screen finishes.
								Toast.makeText(Book_CommentActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										Book_CommentActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(Book_CommentActivity.this,
									"数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mydialog.cancel();
						Toast.makeText(Book_CommentActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						// A network error on the initial load closes the screen, since there is
						// nothing to show.
						finish();
					}
				});
		MyApplication.addToRequestQueue(stringRequest, this);

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Runs init() after a 1 s delay. The refresh is marked complete and the success toast
		// shown as soon as the request is queued, before any response arrives.
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
				Toast.makeText(Book_CommentActivity.this, "刷新成功",
						Toast.LENGTH_SHORT).show();
				pullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Same request as init() except that it carries the current page_id.
				String jsonString = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_get_text_comments\",\"data\":{"
						+ "\"sessid\":\""
						+ Config.getCacheSessid(Book_CommentActivity.this)
						+ "\",\"text_id\":\"" + text_id 
						+ "\",\"page_id\":\"" + page_id +"\"}}";
				String request_body = "json=" + jsonString + "&sig=fa";
				request_body = request_body.replaceAll(" ", "%20");
				String final_url = "https://api.app-backend.example:8080/backend/api.php" + "?" + request_body;
				StringRequest stringRequest = new StringRequest(
						Request.Method.GET, final_url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject jsonObject = new JSONObject(
											response.toString());
									int CODE = jsonObject.getInt("CODE");
									// 追加到适配器正在使用的列表中
									if (comments == null) {
										comments = new ArrayList<Comment>();
									}
									if (CODE == 0) {
										JSONArray DATA = jsonObject
												.getJSONArray("DATA");
										if (DATA.length() > 0) {
											for (int i = 0; i < DATA.length(); i++) {
												JSONObject commentJson = (JSONObject) DATA
														.opt(i);
												Comment comment = new Comment();
												comment.setComment_id(commentJson
														.getInt("TEXT_COMMENT_ID"));
												comment.setUser_id(commentJson
														.getString("USER_ID"));
												comment.setUser_name(commentJson
														.getString("USERNAME"));
												comment.setGender(commentJson
														.getString("GENDER"));
												comment.setContent(commentJson
														.getString("CONTENT"));
												comment.setCreated(commentJson
														.getString("CREATED"));
												comment.setAvatar(commentJson
														.getString("AVATAR"));
												comments.add(comment);
											}
											// The count is taken before the new rows are shown, so
											// selecting it scrolls to the first appended row: with
											// 10 shown rows and 5 appended, row 10 is selected.
											int i = listView.getCount();
											adapter.notifyDataSetChanged();
											listView.setSelection(i);
											// Advanced only after a non-empty page, so an empty
											// reply makes the next pull ask for the same page
											// again.
											page_id ++;
										} else {
											Toast.makeText(
													Book_CommentActivity.this,
													"无更多评论",
													Toast.LENGTH_SHORT).show();
										}
									} else if (CODE == 1005) {
										Toast.makeText(
												Book_CommentActivity.this,
												"身份过期，请重新登录",
												Toast.LENGTH_SHORT).show();
										Intent intent = new Intent(
												Book_CommentActivity.this,
												LoginActivity.class);
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(Book_CommentActivity.this,
											"数据解析失败", Toast.LENGTH_SHORT).show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(Book_CommentActivity.this,
										"网络请求失败,请检查网络配置",
										Toast.LENGTH_SHORT).show();
							}
						});
				MyApplication.addToRequestQueue(stringRequest,
						Book_CommentActivity.this);
				// Called right after queuing, so the footer spinner stops before the page arrives.
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	// 监听按键，检测返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the loading dialog and every pending request before finishing, and the key
		// still goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mydialog.cancel();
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
	 * 自定义timeCount继承CountDownTimer 重写其中的onTick和onFinish方法 这里使用这个类目的是延迟一下再执行任务
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			init();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

}
