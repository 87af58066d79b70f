/*
 * Lets a logged-in user change the password. It checks the two entries locally, then sends the MD5
 * of the new password with the cached session id and user id as a GET request. On CODE 0 it caches
 * the new hash through Config.cachePad and closes, and on 1005 it sends the user to login. onStop
 * and onDestroy call MyApplication.cancelPendingRequests.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.tools.MD5Tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class User_setpadActivity extends Activity {
	private ImageButton user_setpad_back;
	private EditText keywordEditText, reputEditText;
	private Button user_setpad_update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_setpad_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_user_setpad);
		MyApplication.addActivity(this);
		user_setpad_back = (ImageButton) findViewById(R.id.user_setpad_back);
		keywordEditText = (EditText) findViewById(R.id.user_keyword_editText);
		reputEditText = (EditText) findViewById(R.id.user_reput_pad_editText);
		user_setpad_update = (Button) findViewById(R.id.user_setpad_updateBtn);
		user_setpad_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		user_setpad_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks stop at the first failure: empty, shorter than 8 characters, mismatch.
				// There is no phone field; the user comes from the cached user_id.
				if (TextUtils.isEmpty(keywordEditText.getText())) {
					Toast.makeText(User_setpadActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (keywordEditText.getText().toString().length() < 8) {
					Toast.makeText(User_setpadActivity.this, "请输入8位以上密码", Toast.LENGTH_SHORT).show();
				} else if (!keywordEditText.getText().toString().equals(reputEditText.getText().toString())) {
					Toast.makeText(User_setpadActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				} else {
					// Hashed once and kept final, so the response listener caches exactly the
					// value that was sent.
					final String pad = MD5Tool.md5(keywordEditText.getText().toString());
					// sessid and user_id are read from the cache, and each value is concatenated
					// into the JSON inside quotes.
					String json = "{" + "\"mod\":\"system\",\"ctl\":\"users\",\"act\":\"api_update_password\",\"data\":{"
							+ "\"sessid\":" + "\"" + Config.getCacheSessid(User_setpadActivity.this) + "\"" + ","
							+ "\"user_id\":" + "\"" + Config.getCacheUser_id(User_setpadActivity.this) + "\"" + ","
							+ "\"password\":" + "\"" + pad + "\""
							+ "}"
							+ "}";
					String url = "json=" + json + "&sig=fa";
					// Only spaces are rewritten as %20 before the query is appended to the
					// endpoint.
					url = url.replaceAll(" ", "%20");
					url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + url;
					StringRequest request = new StringRequest(Method.GET, url, new Listener<String>() {

						@Override
						public void onResponse(String result) {
							try {
								JSONObject object = new JSONObject(result.toString());
								int code = object.getInt("CODE");
								// Only 0 and 1005 are handled; any other code shows no toast and
								// leaves the screen open.
								if (code == 0) {
									Toast.makeText(User_setpadActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
									// The cached hash is updated only after the server reports
									// success.
									Config.cachePad(User_setpadActivity.this, pad);
									finish();
								} else if (code == 1005) {
									Toast.makeText(User_setpadActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(User_setpadActivity.this, LoginActivity.class);
									startActivity(intent);
									finish();
								}
							} catch (JSONException e) {
								// A malformed body is only logged, with no toast.
								e.printStackTrace();
							}
						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// The screen stays open after a network error, so the user can submit
							// again.
							Toast.makeText(User_setpadActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
					MyApplication.addToRequestQueue(request, User_setpadActivity.this);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending requests are cancelled when the screen stops, not only when it is destroyed.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is called only off x86 and x86_64, matching onPause.
		if (!(MyApplication.CPU_ABI.equals("x86")) && !(MyApplication.CPU_ABI.equals("x86_64"))) {
			JPushInterface.onResume(User_setpadActivity.this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!(MyApplication.CPU_ABI.equals("x86")) && !(MyApplication.CPU_ABI.equals("x86_64"))) {
			JPushInterface.onPause(User_setpadActivity.this);
		}
	}
}
