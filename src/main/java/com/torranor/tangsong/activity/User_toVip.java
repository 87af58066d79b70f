/*
 * Sells VIP plans: three plans, each with two payment channels. On create, the title reads "renew"
 * or "upgrade" depending on the cached VIP type and end date. The pay button maps the checked plan
 * and channel to a product name and amount for gotocharge. gotocharge fetches a charge from the
 * backend and hands it to an in-app payment activity for a result. When that activity reports
 * "success", login repeats the logon with cached credentials to refresh the cached session, VIP
 * type and end date.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User_toVip extends Activity {
	private ImageButton user_vip_back;
	private RadioButton taocan1,taocan2,taocan3;
	private RadioButton zhifu1,zhifu2;
	private Button zhifuBtn;
	/**
	 * Ties the payment launch in gotocharge to its handling in onActivityResult.
	 */
	private int REQUEST_CODE_PAYMENT = 1;
	private  TextView title_vip;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_tovip);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_user_vip);
		user_vip_back=(ImageButton)findViewById(R.id.user_vip_back);
		title_vip=(TextView)findViewById(R.id.title_vip);
		zhifuBtn=(Button)findViewById(R.id.zhifuBtn);
		taocan1=(RadioButton)findViewById(R.id.taocan1);
		taocan2=(RadioButton)findViewById(R.id.taocan2);
		taocan3=(RadioButton)findViewById(R.id.taocan3);
		zhifu1=(RadioButton)findViewById(R.id.zhifu1);
		zhifu2=(RadioButton)findViewById(R.id.zhifu2);
		// First plan and first channel are pre-selected, so a tap on the pay button matches a pair
		// straight away.
		taocan1.setChecked(true);
		zhifu1.setChecked(true);
		// A cached end date of "null" means no VIP record, so the title is always "upgrade".
		if(!Config.getCacheVip_end_date(User_toVip.this).equals("null")){
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
			SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间 
			// The current time is formatted as yyyy-MM-dd HH:mm:ss, and its first 10 characters
			// are re-parsed as yyyy-MM-dd. This drops the time of day, so the comparison works on
			// whole days.
			String CurDate=df.format(curDate);  //获取格式化后的时间

			try {
				Date curD = df1.parse(CurDate.substring(0, 10));
				// parse reads only a leading yyyy-MM-dd, so a cached value with a trailing time
				// still parses. If it fails, ParseException leaves the title as it was.
				Date vipD = df1.parse(Config.getCacheVip_end_date(User_toVip.this));
				// Types "1", "2" and "3" behave the same: "upgrade" once today is past the end
				// date, "renew" up to and on the end day itself, where after returns false. Any
				// other type gives "upgrade".
				if(Config.getCacheVip_type(User_toVip.this).equals("1")){
					if(curD.after(vipD)){
						title_vip.setText("升级VIP");
					}else{
						title_vip.setText("续费VIP");
					}				
				}else if (Config.getCacheVip_type(User_toVip.this).equals("2")) {
					if(curD.after(vipD)){
						title_vip.setText("升级VIP");
					}else{
						title_vip.setText("续费VIP");
					}
				}else if (Config.getCacheVip_type(User_toVip.this).equals("3")) {
					if(curD.after(vipD)){
						title_vip.setText("升级VIP");
					}else{
						title_vip.setText("续费VIP");
					}
				}else {
					title_vip.setText("升级VIP");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}else{
			title_vip.setText("升级VIP");
		}
		
		user_vip_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		zhifuBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// There are six plan/channel pairs, and the amount strings "980", "4800" and
				// "6800" are sent as given. If no pair matches, the tap does nothing.
				if(taocan1.isChecked() && zhifu1.isChecked()){
					gotocharge("alipay","VIP白银会员（1个月）", "980");
				}else if (taocan2.isChecked() && zhifu1.isChecked()) {
					gotocharge("alipay","VIP黄金会员（6个月）", "4800");
				}else if (taocan3.isChecked() && zhifu1.isChecked()) {
					gotocharge("alipay","VIP尊享会员（12个月）", "6800");
				}else if (taocan1.isChecked() && zhifu2.isChecked()) {
					gotocharge("wx","VIP白银会员（1个月）", "980");
				}else if (taocan2.isChecked() && zhifu2.isChecked()) {
					gotocharge("wx","VIP黄金会员（6个月）", "4800");
				}else if (taocan3.isChecked() && zhifu2.isChecked()) {
					gotocharge("wx","VIP尊享会员（12个月）", "6800");
				}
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
		if (!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(User_toVip.this);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(User_toVip.this);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		MyApplication.cancelPendingRequests();
	}
	
	/**
	 * Builds an api_pay request from the cached sessid and user_id plus channel, product and
	 * amount, sent as a GET like the other calls. On a parsable response, the payment activity is
	 * started for a result; network errors produce no feedback.
	 */
	private void gotocharge(String channel, String bodyname, String price){
		final String json = "{" + "\"mod\":\"app\",\"ctl\":\"general\",\"act\":\"api_pay\",\"data\":{"
				+ "\"sessid\":" + "\"" + Config.getCacheSessid(User_toVip.this)
				+ "\"," + "\"user_id\":" + "\""
				+ Config.getCacheUser_id(User_toVip.this) + "\"," + "\"channel\":" + "\"" + channel + "\""
				+ "," + "\"product\":" + "\"" + bodyname
				+ "\"," + "\"amount\":" + "\"" + price + "\"" + "" + "}"
				+ "}";
		String url = "json=" + json + "&sig=fa";
		url = url.replaceAll(" ", "%20");
		url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + url;
		StringRequest request = new StringRequest(Method.GET, url,
				new Listener<String>() {
					// volley支持和自带的网络通信框架，可以直接通过string和json等格式
					@Override
					public void onResponse(String result) {
						try {
							JSONObject object = new JSONObject(result.toString());
							// The whole response object, re-serialized, becomes the charge handed
							// to the payment screen.
							String charge = object.toString();
							Intent intent = new Intent();
							String packageName = getPackageName();
							// Explicit component inside this app's own package, named packageName
							// + ".wxapi.WXPayEntryActivity".
							ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
							intent.setComponent(componentName);
							intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
							startActivityForResult(intent, REQUEST_CODE_PAYMENT);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		MyApplication.addToRequestQueue(request, User_toVip.this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//支付页面返回处理
		if (requestCode == REQUEST_CODE_PAYMENT) {
			// Only RESULT_OK is examined. Any other result code, such as a cancel, shows no toast.
			// A "success" result triggers the refresh in login.
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				if(result.equals("success")){
					Toast.makeText(User_toVip.this, "支付成功", Toast.LENGTH_SHORT).show();
					//更新用户信息
					login();
				}else{
					Toast.makeText(User_toVip.this, "支付失败", Toast.LENGTH_SHORT).show();

				}
			}
		}
	}
	/**
	 * Repeats api_logon with the cached phone and password plus device details. A CODE 0 reply
	 * overwrites the cached sessid, VIP type and end date that onCreate reads; other codes change
	 * nothing.
	 */
	private void login() {
		TelephonyManager TelephonyMgr=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		String device_os=android.os.Build.VERSION.RELEASE;
		String device_id=TelephonyMgr.getDeviceId();
		String device_type;
		// An x86 ABI is reported as "Tablet"; every other ABI, x86_64 included, sends Build.MODEL.
		if (MyApplication.CPU_ABI.equals("x86")) {
			device_type="Tablet";
		}else {
			device_type=android.os.Build.MODEL;
		}
		
		String device_info=android.os.Build.BRAND;
		final String json = "{"
				+ "\"mod\":\"system\",\"ctl\":\"logon\",\"act\":\"api_logon\",\"data\":{"
				+ "\"mobile\":" + "\"" + Config.getCachePhone(User_toVip.this)
				+ "\"," + "\"password\":" + "\""
				+ Config.getCachePad(User_toVip.this) + "\"," + "\"device_os\":"
				+ "\"Android" + device_os + "\"" + "," + "\"device_id\":"
				+ "\"" + device_id + "\"" + "," + "\"device_type\":"
				+ "\"" + device_type + "\"" + "," + "\"device_info\":"
				+ "\"" + device_info + "\"" + "" + "}" + "}";
		String url = "json=" + json + "&sig=fa";
		url = url.replaceAll(" ", "%20");
		url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + url;
		StringRequest request = new StringRequest(Method.GET, url,new Listener<String>() {
					// volley支持和自带的网络通信框架，可以直接通过string和json等格式
					@Override
					public void onResponse(String result) {
						try {
							JSONObject object = new JSONObject(result.toString());
							int i=object.getInt("CODE");
							if (i==0) {
								JSONObject data=object.getJSONObject("DATA");
								String sessid=data.getString("SESSID");
								String vip_type=data.getString("VIP_TYPE");
								String vip_end_date=data.getString("VIP_END_DATE");
								Config.cacheSessid(User_toVip.this, sessid);
								Config.cacheVip_type(User_toVip.this,vip_type);
								Config.cacheVip_end_date(User_toVip.this, vip_end_date);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}			
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(User_toVip.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						
						
					}
				});
		MyApplication.addToRequestQueue(request, User_toVip.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes and still passes the key to super, unlike the back button, which only
			// finishes.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

}
