/*
 * Shows the app's home screen: a large button for the current section, five tab buttons, and a
 * search box. The cached section value from Config picks which tab is highlighted and which screen
 * the large button opens. Each tab click starts its activity and re-highlights the tabs one second
 * later. When Config.getFirst returns "1", onCreate may show a VIP expiry reminder and calls
 * getUpdate, which asks a server whether a newer version exists and offers it in a dialog. The
 * lifecycle methods pair JPush resume and pause calls and cancel pending Volley requests on stop.
 */
package com.torranor.tangsong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.torranor.tangsong.widget.TovipDialog;
import com.torranor.tangsong.widget.UpdateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity1 extends Activity {
	/**
	 * videoMainBtn is the large button that shows the current section's background and opens that
	 * section. The other five are tabs, each with a normal image (suffix 1) and a highlighted
	 * image (suffix 2); each layout block below highlights exactly one of them.
	 */
	private ImageButton videoMainBtn, mediaBtn, bookBtn, selfBtn, specialBtn,
			videoSelectBtn;
	private Button searchBtn;
	/**
	 * Read by both the keyboard action listener and searchBtn, which apply the same login and
	 * empty-text checks.
	 */
	private EditText search;

	/**
	 * Builds the screen, applies the cached tab highlight, runs the gated VIP and update checks,
	 * then attaches every click and editor listener.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, or Android
		// throws; setFeatureInt can only fill the custom title after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_video);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);

		MyApplication.addActivity(MainActivity1.this);

		videoMainBtn = (ImageButton) findViewById(R.id.videoMainBtn);
		mediaBtn = (ImageButton) findViewById(R.id.mediaSelectBtn);
		bookBtn = (ImageButton) findViewById(R.id.bookSelectBtn);
		selfBtn = (ImageButton) findViewById(R.id.selfSelectBtn);
		specialBtn = (ImageButton) findViewById(R.id.specialSelectBtn);
		videoSelectBtn = (ImageButton) findViewById(R.id.videoSelectBtn);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		search = (EditText) findViewById(R.id.search);

		// Cached values "1" to "5" select video, audio, book, self and special. Any other value
		// leaves the layout's own backgrounds in place.
		if (Config.getCacheMain(MainActivity1.this).equals("1")) {
			videoMainBtn.setBackgroundResource(R.drawable.videobackgroud);
			videoSelectBtn.setBackgroundResource(R.drawable.video2);
			mediaBtn.setBackgroundResource(R.drawable.media1);
			bookBtn.setBackgroundResource(R.drawable.book1);
			selfBtn.setBackgroundResource(R.drawable.self1);
			specialBtn.setBackgroundResource(R.drawable.special1);
		} else if (Config.getCacheMain(MainActivity1.this).equals("2")) {
			videoMainBtn.setBackgroundResource(R.drawable.mediabackgroud);
			videoSelectBtn.setBackgroundResource(R.drawable.video1);
			mediaBtn.setBackgroundResource(R.drawable.media2);
			bookBtn.setBackgroundResource(R.drawable.book1);
			selfBtn.setBackgroundResource(R.drawable.self1);
			specialBtn.setBackgroundResource(R.drawable.special1);
		} else if (Config.getCacheMain(MainActivity1.this).equals("3")) {
			videoMainBtn.setBackgroundResource(R.drawable.bookbackground);
			videoSelectBtn.setBackgroundResource(R.drawable.video1);
			mediaBtn.setBackgroundResource(R.drawable.media1);
			bookBtn.setBackgroundResource(R.drawable.book2);
			selfBtn.setBackgroundResource(R.drawable.self1);
			specialBtn.setBackgroundResource(R.drawable.special1);
		} else if (Config.getCacheMain(MainActivity1.this).equals("4")) {
			videoMainBtn.setBackgroundResource(R.drawable.selfbackground);
			videoSelectBtn.setBackgroundResource(R.drawable.video1);
			mediaBtn.setBackgroundResource(R.drawable.media1);
			bookBtn.setBackgroundResource(R.drawable.book1);
			selfBtn.setBackgroundResource(R.drawable.self2);
			specialBtn.setBackgroundResource(R.drawable.special1);
		} else if (Config.getCacheMain(MainActivity1.this).equals("5")) {
			videoMainBtn.setBackgroundResource(R.drawable.specialbackground);
			videoSelectBtn.setBackgroundResource(R.drawable.video1);
			mediaBtn.setBackgroundResource(R.drawable.media1);
			bookBtn.setBackgroundResource(R.drawable.book1);
			selfBtn.setBackgroundResource(R.drawable.self1);
			specialBtn.setBackgroundResource(R.drawable.special2);
		}

		// 会员中心到期提醒
		if (Config.getFirst(MainActivity1.this).equals("1")) {
			// Both a real null and the literal string "null" count as having no VIP data, and the
			// reminder is skipped.
			if (Config.getCacheVip_end_date(MainActivity1.this) != null
					&& Config.getCacheVipTX(MainActivity1.this) != null) {
				if (!Config.getCacheVip_end_date(MainActivity1.this).equals("null")
						&& !Config.getCacheVipTX(MainActivity1.this).equals("null")) {
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
					Date now1 = new Date(System.currentTimeMillis());
					// Today is formatted and its first ten characters are parsed back, so now is
					// midnight of the current day, with no time of day.
					String nowtime = df.format(now1);
					Date now;
					try {
						now = df2.parse(nowtime.substring(0, 10));
						// The end date is parsed with the date-only pattern. DateFormat.parse
						// reads from the start of the string, so any trailing time text is
						// ignored.
						Date beforetime = df2.parse(Config
								.getCacheVip_end_date(MainActivity1.this));
						// Expired only when today is strictly after the end date, so on the end
						// date itself this branch is not taken.
						if (now.after(beforetime)) {
							final TovipDialog dialog = new TovipDialog(
									MainActivity1.this, R.style.MyDialog, "您的VIP账号已经过期");
							dialog.setOnPositiveListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(MainActivity1.this,
											User_toVip.class);
									startActivity(intent);
									dialog.dismiss();
								}
							});
							dialog.setOnNegativeListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						} else if ((double) ((beforetime.getTime() - now
								.getTime()) / 86400000) < 10) {
							final TovipDialog dialog = new TovipDialog(
									MainActivity1.this, R.style.MyDialog, "您的VIP账号即将过期");
							dialog.setOnPositiveListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(MainActivity1.this,
											User_toVip.class);
									startActivity(intent);
									dialog.dismiss();
								}
							});
							dialog.setOnNegativeListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}
			getUpdate();
		}
		// Each tab starts its activity first and only then posts the highlight change. The Handler
		// belongs to the main thread's looper, so the Runnable updates the views on the UI thread
		// after 1000 ms.
		videoSelectBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity1.this,
						VideoMainActivity.class);
				startActivity(intent);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						videoMainBtn
								.setBackgroundResource(R.drawable.videobackgroud);
						videoSelectBtn.setBackgroundResource(R.drawable.video2);
						mediaBtn.setBackgroundResource(R.drawable.media1);
						bookBtn.setBackgroundResource(R.drawable.book1);
						selfBtn.setBackgroundResource(R.drawable.self1);
						specialBtn.setBackgroundResource(R.drawable.special1);
					}
				}, 1000);
			}
		});

		// The target is chosen by re-reading the cached value at click time, not by the highlight
		// set in onCreate. Value "5" sends the same state extra as the special tab, and an unknown
		// value does nothing.
		videoMainBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Config.getCacheMain(MainActivity1.this).equals("1")) {
					Intent intent = new Intent(MainActivity1.this,
							VideoMainActivity.class);
					startActivity(intent);
				} else if (Config.getCacheMain(MainActivity1.this).equals("2")) {
					Intent intent = new Intent(MainActivity1.this,
							AudioMainActivity.class);
					startActivity(intent);
				} else if (Config.getCacheMain(MainActivity1.this).equals("3")) {
					Intent intent = new Intent(MainActivity1.this,
							BookMainActivity.class);
					startActivity(intent);
				} else if (Config.getCacheMain(MainActivity1.this).equals("4")) {
					Intent intent = new Intent(MainActivity1.this,
							UserMainActivity.class);
					startActivity(intent);
				} else if (Config.getCacheMain(MainActivity1.this).equals("5")) {
					Intent intent = new Intent(MainActivity1.this,
							User_moreActivity.class);
					intent.putExtra("state", 1);
					startActivity(intent);
				}
			}
		});
		// Runs for any editor action, including Enter key events. Returning false leaves the event
		// unconsumed, so default handling continues.
		search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Without a session id, the user goes to LoginActivity instead, and the typed text
				// is not searched.
				if (Config.getCacheSessid(MainActivity1.this) == null) {
					Intent intent = new Intent(MainActivity1.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					if (TextUtils.isEmpty(search.getText())) {
						Toast.makeText(MainActivity1.this, "输入内容不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(MainActivity1.this,
								SearchResult.class);
						// The search text reaches SearchResult as the "key" extra.
						intent.putExtra("key", search.getText().toString());
						startActivity(intent);
					}
				}
				return false;
			}
		});
		// Same logic as the editor listener above, so a change to one should be made in the other
		// too.
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Config.getCacheSessid(MainActivity1.this) == null) {
					Intent intent = new Intent(MainActivity1.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					if (TextUtils.isEmpty(search.getText())) {
						Toast.makeText(MainActivity1.this, "输入内容不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(MainActivity1.this,
								SearchResult.class);
						intent.putExtra("key", search.getText().toString());
						startActivity(intent);
					}
				}

			}
		});
		// Audio tab: opens AudioMainActivity, then highlights media2 with the media background.
		mediaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity1.this,
						AudioMainActivity.class);
				startActivity(intent);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						videoMainBtn
								.setBackgroundResource(R.drawable.mediabackgroud);
						videoSelectBtn.setBackgroundResource(R.drawable.video1);
						mediaBtn.setBackgroundResource(R.drawable.media2);
						bookBtn.setBackgroundResource(R.drawable.book1);
						selfBtn.setBackgroundResource(R.drawable.self1);
						specialBtn.setBackgroundResource(R.drawable.special1);
					}
				}, 1000);
			}
		});

		// Book tab: opens BookMainActivity, then highlights book2.
		bookBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity1.this,
						BookMainActivity.class);
				startActivity(intent);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						videoMainBtn
								.setBackgroundResource(R.drawable.bookbackground);
						videoSelectBtn.setBackgroundResource(R.drawable.video1);
						mediaBtn.setBackgroundResource(R.drawable.media1);
						bookBtn.setBackgroundResource(R.drawable.book2);
						selfBtn.setBackgroundResource(R.drawable.self1);
						specialBtn.setBackgroundResource(R.drawable.special1);
					}
				}, 1000);
			}
		});
		// Self tab: opens UserMainActivity, then highlights self2.
		selfBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity1.this,
						UserMainActivity.class);
				startActivity(intent);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						videoMainBtn
								.setBackgroundResource(R.drawable.selfbackground);
						videoSelectBtn.setBackgroundResource(R.drawable.video1);
						mediaBtn.setBackgroundResource(R.drawable.media1);
						bookBtn.setBackgroundResource(R.drawable.book1);
						selfBtn.setBackgroundResource(R.drawable.self2);
						specialBtn.setBackgroundResource(R.drawable.special1);
					}
				}, 1000);
			}
		});
		specialBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity1.this,
						User_moreActivity.class);
				// User_moreActivity receives state 1 here and from the large button's "5" branch.
				intent.putExtra("state", 1);
				startActivity(intent);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						videoMainBtn
								.setBackgroundResource(R.drawable.specialbackground);
						videoSelectBtn.setBackgroundResource(R.drawable.video1);
						mediaBtn.setBackgroundResource(R.drawable.media1);
						bookBtn.setBackgroundResource(R.drawable.book1);
						selfBtn.setBackgroundResource(R.drawable.self1);
						specialBtn.setBackgroundResource(R.drawable.special2);
					}
				}, 1000);
			}
		});
	}

	/**
	 * Sends the installed version name to the update endpoint. If the JSON reply has isNewVersion
	 * equal to 1, it shows an UpdateDialog that can open the Update activity with the returned
	 * download url.
	 */
	private void getUpdate() {
		String versionName = Config.getAppVersionName(MainActivity1.this);
		// The version name is appended as the vid query parameter without URL encoding.
		String url = "https://api.update-server.example:8080/backend/update_mobile.php?vid=" + versionName;

		StringRequest stringRequest = new StringRequest(Method.GET, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response.toString());
							// getInt and getString throw JSONException for a missing or mistyped
							// key. The catch below then skips the dialog silently, and any
							// isNewVersion other than 1 also shows nothing.
							if (jsonObject.getInt("isNewVersion") == 1) {
								final String uri = jsonObject.getString("url");
								final UpdateDialog dialog = new UpdateDialog(
										MainActivity1.this, R.style.MyDialog,
										"有版本更新");
								dialog.setOnPositiveListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												MainActivity1.this,
												Update.class);
										intent.putExtra("url", uri);
										startActivity(intent);
										dialog.dismiss();
									}
								});
								dialog.setOnNegativeListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(MainActivity1.this, "当前无网络",
								Toast.LENGTH_SHORT).show();
					}
				});

		// The request goes into the shared queue in MyApplication with this activity passed along;
		// onStop asks MyApplication to cancel pending requests.
		MyApplication.addToRequestQueue(stringRequest, MainActivity1.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is skipped on x86 and x86_64 ABIs. onPause uses the same test, so resume and pause
		// calls stay paired.
		if (!MyApplication.CPU_ABI.equals("x86")
				&& !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(MainActivity1.this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86")
				&& !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(MainActivity1.this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here means a slow update response cannot be handled once the screen is no
		// longer visible, as far as MyApplication cancels it.
		MyApplication.cancelPendingRequests();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity. The key is still passed to super, and its result is
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
