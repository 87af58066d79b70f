/*
 * Collects a phone number and a password typed twice, checks them locally, and sends the number
 * with the MD5 of the password to the backend as a GET query. The same class serves registration
 * and, through the protected constructor, password reset. The constructor fixes the layout, the
 * view ids, the backend act name and the three messages. onCreate binds views by their position in
 * ids and wires the buttons, and register() builds the request whose CODE decides between
 * returning to login and staying with a failure toast. The loading dialog opened before register()
 * is cancelled in both the success and the error listener.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.tools.MD5Tool;
import com.torranor.tangsong.tools.Mobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册; SetPadActivity is the same screen for resetting a forgotten password.
 */
public class RegisterActivity extends Activity {
	private EditText phone;
	private EditText keyword;
	private EditText rekeyword;
	private Dialog dialog;
	private final int layout;
	// phone, password, re-entry, submit, back to login, the other screen
	private final int[] ids;
	/**
	 * Screen opened by the sixth button: SetPadActivity from registration, RegisterActivity from
	 * reset, so each screen points at the other.
	 */
	private final Class<?> other;
	/**
	 * act goes into the request JSON, loadingMsg labels the dialog, okMsg is shown on CODE 0 and
	 * failMsg on any other CODE.
	 */
	private final String act, loadingMsg, okMsg, failMsg;

	/**
	 * Registration setup; onCreate reads indexes 0 to 5 of the ids array, so an array shorter than
	 * six throws ArrayIndexOutOfBoundsException.
	 */
	public RegisterActivity() {
		this(R.layout.register_layout, new int[] { R.id.phone, R.id.input_keyword, R.id.reinput_keyword,
				R.id.registerbutton, R.id.backLoginBtn1, R.id.tochangeBtn2 }, SetPadActivity.class,
				"api_register", "注册中...", "注册成功", "该手机号已注册");
	}

	/**
	 * Lets a subclass reuse the whole flow with its own layout, ids, act and messages.
	 */
	protected RegisterActivity(int layout, int[] ids, Class<?> other, String act, String loadingMsg,
			String okMsg, String failMsg) {
		this.layout = layout;
		this.ids = ids;
		this.other = other;
		this.act = act;
		this.loadingMsg = loadingMsg;
		this.okMsg = okMsg;
		this.failMsg = failMsg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		phone = (EditText) findViewById(ids[0]);
		keyword = (EditText) findViewById(ids[1]);
		rekeyword = (EditText) findViewById(ids[2]);
		Button registerBtn = (Button) findViewById(ids[3]);
		Button backLoginBtn = (Button) findViewById(ids[4]);
		Button tochangeBtn = (Button) findViewById(ids[5]);

		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: empty phone, empty password,
				// phone format, password under 8 characters, mismatch. For example, a 7-character
				// password with a valid number gets the length toast even if the re-entry also
				// differs.
				if (TextUtils.isEmpty(phone.getText())) {
					Toast.makeText(RegisterActivity.this, "号码不能为空", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(keyword.getText())) {
					Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (!Mobile.isPhoneNumber(phone.getText().toString()) || !Mobile.isNumeric(phone.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				} else if (keyword.getText().toString().length() < 8) {
					Toast.makeText(RegisterActivity.this, "请输入8位以上密码", Toast.LENGTH_SHORT).show();
				} else if (!keyword.getText().toString().equals(rekeyword.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				} else {
					// Kept in a field because the listeners in register() cancel it when the
					// response or error arrives.
					dialog = Config.createLoadingDialog(RegisterActivity.this, loadingMsg);
					dialog.show();
					register();
				}
			}
		});

		backLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing here keeps this screen off the back stack once login is shown.
				Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
				startActivity(i);
				finish();
			}
		});

		tochangeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RegisterActivity.this, other);
				startActivity(i);
				finish();
			}
		});
	}

	private void register() {
		// act selects the backend operation, so registration and reset send the same payload shape
		// with mobile and hashed password.
		String json = "{\"mod\":\"system\",\"ctl\":\"logon\",\"act\":\"" + act + "\",\"data\":{\"mobile\":\"" + phone.getText().toString() + "\""
				+ ",\"password\":\"" + MD5Tool.md5(keyword.getText().toString()) + "\"}}";
		String result = "json=" + json + "&sig=" + "fa";
		// Only spaces are rewritten, as %20, before the query is appended to the endpoint.
		result = result.replaceAll(" ", "%20");
		String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php" + "?" + result;
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Cancelled first, so the dialog closes whatever the body holds, even text that
				// fails to parse.
				dialog.cancel();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("CODE");
					if (code == 0) {
						Toast.makeText(RegisterActivity.this, okMsg, Toast.LENGTH_SHORT).show();
						Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
						startActivity(i);
						finish();
					} else {
						Toast.makeText(RegisterActivity.this, failMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A body that is not JSON or lacks CODE is only logged; the dialog is already
					// closed and no toast appears.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.cancel();
				Toast.makeText(RegisterActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
			}
		});
		// Queued on the application-wide queue; onDestroy calls
		// MyApplication.cancelPendingRequests.
		MyApplication.addToRequestQueue(request, RegisterActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is skipped on x86 and x86_64 ABIs; onPause uses the same check, so resume and
		// pause calls stay paired.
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
		// Back opens the login screen and finishes this one rather than returning to whatever was
		// below; the event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
