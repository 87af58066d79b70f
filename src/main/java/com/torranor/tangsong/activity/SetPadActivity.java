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
 * 重置密码
 */
public class SetPadActivity extends Activity {
	private EditText phone;
	private EditText keyword;
	private EditText rekeyword;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpad_layout);
		phone = (EditText) findViewById(R.id.set_padphone);
		keyword = (EditText) findViewById(R.id.setpad_input_keyword);
		rekeyword = (EditText) findViewById(R.id.setpad_reinput_keyword);
		Button setpadBtn = (Button) findViewById(R.id.set_padbutton);
		Button backLoginBtn = (Button) findViewById(R.id.backLoginBtn2);
		Button toregisterBtn = (Button) findViewById(R.id.toregisterBtn2);

		setpadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(phone.getText())) {
					Toast.makeText(SetPadActivity.this, "号码不能为空", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(keyword.getText())) {
					Toast.makeText(SetPadActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (!Mobile.isPhoneNumber(phone.getText().toString()) || !Mobile.isNumeric(phone.getText().toString())) {
					Toast.makeText(SetPadActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				} else if (keyword.getText().toString().length() < 8) {
					Toast.makeText(SetPadActivity.this, "请输入8位以上密码", Toast.LENGTH_SHORT).show();
				} else if (!keyword.getText().toString().equals(rekeyword.getText().toString())) {
					Toast.makeText(SetPadActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				} else {
					dialog = Config.createLoadingDialog(SetPadActivity.this, "提交中...");
					dialog.show();
					resetPad();
				}
			}
		});

		backLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SetPadActivity.this, LoginActivity.class);
				startActivity(i);
				finish();
			}
		});

		toregisterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SetPadActivity.this, RegisterActivity.class);
				startActivity(i);
				finish();
			}
		});
	}

	private void resetPad() {
		String json = "{\"mod\":\"system\",\"ctl\":\"logon\",\"act\":\"api_reset_password\",\"data\":{\"mobile\":\"" + phone.getText().toString() + "\""
				+ ",\"password\":\"" + MD5Tool.md5(keyword.getText().toString()) + "\"}}";
		String result = "json=" + json + "&sig=" + "fa";
		result = result.replaceAll(" ", "%20");
		String url = "http://api.backend.example:8080/TSJY_BackEnd/api.php" + "?" + result;
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				dialog.cancel();
				try {
					JSONObject jsonObject = new JSONObject(arg0.toString());
					int code = jsonObject.getInt("CODE");
					if (code == 0) {
						Toast.makeText(SetPadActivity.this, "密码重置成功", Toast.LENGTH_SHORT).show();
						Intent i = new Intent(SetPadActivity.this, LoginActivity.class);
						startActivity(i);
						finish();
					} else {
						Toast.makeText(SetPadActivity.this, "该手机号未注册", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				dialog.cancel();
				Toast.makeText(SetPadActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
			}
		});
		MyApplication.addToRequestQueue(request, SetPadActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
			Intent i = new Intent(SetPadActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
