/*
 * Shows the comments for one audio item, passed in as the "audio_id" extra, in a pull-to-refresh
 * list, and lets the user post a new one. A loading dialog opens at creation, and a one-second
 * TimeCount then calls init. init fetches page 0 and replaces both the comments list and its
 * adapter. Pulling up fetches the page held in page_id and appends it, and pulling down reruns
 * init. The comment button opens a CommentDialog whose send action posts the text and, on success,
 * inserts a locally built entry at the top. Every request is a Volley GET whose query carries a
 * hand-built JSON string, queued through MyApplication.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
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

public class Audio_CommentActivity extends Activity implements
		OnFooterRefreshListener, OnHeaderRefreshListener {
	private PullToRefreshView pullToRefreshView;
	private ImageButton media_comment_backBtn;
	private ImageButton media_commentBtn;
	private ListView listView;
	/**
	 * Shared by the adapter and all three response handlers. init swaps in a new list, so the
	 * adapter has to be replaced along with it, as init does, for later appends and inserts to
	 * show.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Starts bound to the initial empty list but is not attached to the ListView here; init
	 * attaches a fresh adapter once the first page arrives.
	 */
	private BaseAdapter adapter = new Adapter_ListView_Comment(comments, this);
	private Dialog mydialog;
	/**
	 * Read once in onCreate; it is 0 when the extra is missing.
	 */
	private int audio_id;
	/**
	 * Next page for footer loading. init loads page 0 and resets this to 1, and each non-empty
	 * footer page adds one, so pages 1, 2, 3 follow in order.
	 */
	private int page_id = 1;
	/**
	 * Delays the first fetch by one second. It is cancelled in onDestroy so init cannot fire after
	 * the activity is gone.
	 */
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title has to be requested before setContentView, with setFeatureInt after it,
		// for the title layout to apply.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.audio_comment_layout);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_media_comment);
		MyApplication.addActivity(this);
		audio_id = this.getIntent().getIntExtra("audio_id", 0);
		listView = (ListView) this.findViewById(R.id.media_comment_ListView);
		pullToRefreshView = (PullToRefreshView) this
				.findViewById(R.id.media_commentRefresh);
		media_comment_backBtn = (ImageButton) this
				.findViewById(R.id.media_comment_back);
		media_commentBtn = (ImageButton) this
				.findViewById(R.id.media_commentBtn);
		// Stays up until init's first response or error cancels it, or until back is pressed.
		mydialog = Config.createLoadingDialog(this, "正在加载数据..");
		mydialog.show();
		// Only the finish matters: 1000 ms total with a 1000 ms interval gives one call to init
		// after one second.
		time = new TimeCount(1000, 1000);// 构造CountDownTimer对象
		time.start();
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		media_comment_backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				finish();
			}
		});
		// 弹出评论界面
		media_commentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final CommentDialog dialog = new CommentDialog(
						Audio_CommentActivity.this, R.style.MyDialog);
				final EditText editText = (EditText) dialog.getEditText();
				// Focus plus the ALWAYS_VISIBLE input mode below makes the soft keyboard open
				// together with the dialog.
				editText.requestFocus();
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.setOnPositiveListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Empty text is rejected with a toast and no request, and the dialog
							// stays open.
							if (TextUtils.isEmpty(editText.getText())) {
								Toast.makeText(Audio_CommentActivity.this,
										"输入评论不能为空", Toast.LENGTH_SHORT).show();
							} else {
								// The text passes through Config.toUnicode before being pasted
								// between quotes in the JSON below. The raw text stays in the
								// EditText and is reused for the local entry.
								String comment = Config.toUnicode(editText
										.getText().toString(), false);
								// The body is built by string concatenation, so sessid, audio_id,
								// user id and content go in as-is inside JSON quotes.
								String json = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_comment_audio\""
										+ ",\"data\":{\"sessid\":\""
										+ Config.getCacheSessid(Audio_CommentActivity.this)
										+ "\",\"audio_id\":\""
										+ audio_id
										+ "\",\"user_id\":\""
										+ Config.getCacheUser_id(Audio_CommentActivity.this)
										+ "\",\"content\":\""
										+ comment
										+ "\"}}";
								// Spaces are the only characters replaced, becoming %20, before
								// the string is appended to the query.
								String sent = ("json=" + json + "&sig=fa")
										.replaceAll(" ", "%20");
								String url = "https://api.example:8080/backend/api.php?" + sent;
								StringRequest request = new StringRequest(
										Request.Method.GET, url,
										new Listener<String>() {
											@Override
											public void onResponse(
													String response) {
												try {
													JSONObject jsonObject = new JSONObject(
															response.toString());
													int code = jsonObject
															.getInt("CODE");
													// On CODE 0 the new comment is shown at once without
													// reloading. It is built from cached user data and
													// the current time formatted as yyyy-MM-dd HH:mm:ss,
													// so 2:05:09 PM becomes 14:05:09. Nothing but CODE
													// is read from the response.
													if (code == 0) {
														SimpleDateFormat sdf = new SimpleDateFormat(
																"yyyy-MM-dd HH:mm:ss");
														Date date = new Date(
																System.currentTimeMillis());
														String created = sdf
																.format(date);
														Comment comment = new Comment();
														// The id is the constant 11111111; no id is read
														// from the response.
														comment.setComment_id(11111111);
														comment.setUser_id(Config
																.getCacheUser_id(Audio_CommentActivity.this));
														comment.setUser_name(Config
																.getCacheUser_name(Audio_CommentActivity.this));
														comment.setGender(Config
																.getCacheGender(Audio_CommentActivity.this));
														comment.setContent(editText
																.getText()
																.toString());
														comment.setCreated(created);
														comment.setAvatar(Config
																.getCacheAvatar(Audio_CommentActivity.this));
														// Index 0 puts the entry at the top, matching
														// setSelection(0), which scrolls there.
														comments.add(0, comment);
														adapter.notifyDataSetChanged();
														listView.setSelection(0);
														Toast.makeText(
																Audio_CommentActivity.this,
																"发表评论成功",
																Toast.LENGTH_SHORT)
																.show();
														dialog.dismiss();
													} else if (code == 1005) {
														Toast.makeText(
																Audio_CommentActivity.this,
																"身份过期，请重新登录",
																Toast.LENGTH_SHORT)
																.show();
														Intent intent = new Intent(
																Audio_CommentActivity.this,
																LoginActivity.class);
														startActivity(intent);
													} else {
														Toast.makeText(
																Audio_CommentActivity.this,
																"发表评论失败",
																Toast.LENGTH_SHORT)
																.show();
														dialog.dismiss();
													}
												} catch (JSONException e) {
													e.printStackTrace();
													Toast.makeText(Audio_CommentActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
												} catch (IllegalArgumentException e) {
													e.printStackTrace();
												}
											}
										}, new ErrorListener() {
											@Override
											public void onErrorResponse(
													VolleyError error) {
												// On a network failure the dialog stays open, so the
												// same text can be sent again.
												Toast.makeText(
														Audio_CommentActivity.this,
														"网络请求失败,请检查网络配置",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
								MyApplication.addToRequestQueue(request,
										Audio_CommentActivity.this);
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
				// The width is set after show(): the dialog window's attributes are overwritten so
				// it spans the full display width.
				WindowManager windowManager = Audio_CommentActivity.this
						.getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = display.getWidth();
				dialog.getWindow().setAttributes(lp);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks MyApplication to cancel pending requests when the activity leaves the screen.
		// Nothing here reloads when it comes back.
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
		// Stops the timer so it cannot call init on a destroyed activity.
		time.cancel();
		MyApplication.cancelPendingRequests();
	}

	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			// The single call that starts the first load.
			init();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	// 音频评论
	private void init() {
		// Requests page 0; the page number is sent as a quoted string inside the JSON.
		String json = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_get_audio_comments\""
				+ ",\"data\":{\"sessid\":\""
				+ Config.getCacheSessid(Audio_CommentActivity.this)
				+ "\",\"audio_id\":\"" + audio_id + "\",\"page_id\":\"0\"}}";
		String sent = ("json=" + json + "&sig=fa").replaceAll(" ", "%20");
		String url = "https://api.example:8080/backend/api.php?" + sent;
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The loading dialog closes on any response, before parsing, so a parse
						// failure leaves only the toast.
						mydialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(response
									.toString());
							int code = jsonObject.getInt("CODE");
							// A fresh list replaces the old one even when CODE is nonzero, before
							// that branch leaves the activity.
							comments = new ArrayList<Comment>();
							if (code == 0) {
								JSONArray commentsJson = jsonObject
										.getJSONArray("DATA");
								// Every entry needs all seven keys. A missing one throws
								// JSONException, which ends the loop before the adapter is
								// replaced, so the list on screen stays as it was.
								for (int i = 0; i < commentsJson.length(); i++) {
									JSONObject commentJson = (JSONObject) commentsJson
											.opt(i);
									Comment comment = new Comment();
									comment.setComment_id(commentJson
											.getInt("AUDIO_COMMENT_ID"));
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
								// A new adapter bound to the new list is needed because comments
								// was reassigned above.
								adapter = new Adapter_ListView_Comment(comments,
										Audio_CommentActivity.this);
								listView.setAdapter(adapter);
								// The next footer load asks for page 1.
								page_id = 1;
							} else {
								// Any nonzero CODE is treated as an expired session: LoginActivity
								// opens and this activity finishes.
								Toast.makeText(Audio_CommentActivity.this,
										"身份过期，请重新登录", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										Audio_CommentActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(Audio_CommentActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mydialog.cancel();
						Toast.makeText(Audio_CommentActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						// After a network failure, including Volley's retries, the activity
						// closes.
						finish();
					}
				});
		// 20 s initial timeout, up to 3 retries, backoff 2.0. Volley adds the timeout times 2.0 to
		// itself on each retry, giving 20 s, 60 s, 180 s, then 540 s.
		request.setRetryPolicy(new DefaultRetryPolicy(
				20000,
				3,
				2.0F));
		MyApplication.addToRequestQueue(request, Audio_CommentActivity.this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 下拉刷新
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
				Toast.makeText(Audio_CommentActivity.this, "刷新成功",
						Toast.LENGTH_SHORT).show();
				pullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 上拉加载
		pullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				String json = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_get_audio_comments\""
						+ ",\"data\":{\"sessid\":\""
						+ Config.getCacheSessid(Audio_CommentActivity.this)
						+ "\",\"audio_id\":\""
						+ audio_id
						+ "\",\"page_id\":\"" + page_id + "\"}}";
				String sent = ("json=" + json + "&sig=fa").replaceAll(" ",
						"%20");
				String url = "https://api.example:8080/backend/api.php?" + sent;
				StringRequest request = new StringRequest(Request.Method.GET,
						url, new Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject jsonObject = new JSONObject(
											response.toString());
									int code = jsonObject.getInt("CODE");
									if (code == 0) {
										JSONArray commentsJson = jsonObject
												.getJSONArray("DATA");
										// Empty DATA means no more comments: a toast is shown and
										// page_id is unchanged, so the next pull asks for the same
										// page again.
										if (commentsJson.length() > 0) {
											for (int i = 0; i < commentsJson
													.length(); i++) {
												JSONObject commentJson = (JSONObject) commentsJson
														.opt(i);
												Comment comment = new Comment();
												comment.setComment_id(commentJson
														.getInt("AUDIO_COMMENT_ID"));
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
												// Appended to the end of the shared list that the
												// current adapter shows.
												comments.add(comment);
											}
											// The count is taken before notifying. With 10 rows
											// and 10 new ones, position is 10 and the selection is
											// 9, the last old row, so the new rows start just
											// below it.
											int position = listView.getCount();
											adapter.notifyDataSetChanged();
											listView.setSelection(position - 1);
											page_id = page_id + 1;
										} else {
											Toast.makeText(
													Audio_CommentActivity.this,
													"无更多评论", Toast.LENGTH_SHORT)
													.show();
										}
									} else {
										// Any nonzero CODE opens LoginActivity and finishes this
										// activity.
										Toast.makeText(
												Audio_CommentActivity.this,
												"身份过期，请重新登录",
												Toast.LENGTH_SHORT).show();
										Intent intent = new Intent(
												Audio_CommentActivity.this,
												LoginActivity.class);
										startActivity(intent);
										finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(Audio_CommentActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// page_id is left as is, so the next pull retries the same page.
								Toast.makeText(Audio_CommentActivity.this,
										"网络请求失败,请检查网络配置",
										Toast.LENGTH_SHORT).show();
							}
						});
				MyApplication.addToRequestQueue(request,
						Audio_CommentActivity.this);
				// Runs right after queuing, so the footer indicator closes before the page
				// arrives.
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the loading dialog and pending requests before finishing. The event is
		// still passed on to super.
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
}
