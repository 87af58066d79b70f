/*
 * Handles sign-in by phone number and password. A valid login tap shows a loading dialog and
 * starts a one-second timer, and when the timer finishes a logon request goes out through Volley.
 * A successful reply is cached field by field through Config. It then triggers ten pages each of
 * favourite videos, audios and texts, which are written into the shared DBManager, opens
 * UserMainActivity and, except on x86 ABIs, registers with JPush. The DBManager created in
 * onCreate is used by the favourite callbacks and closed in onDestroy, which also cancels pending
 * requests through MyApplication.
 */
package com.torranor.tangsong.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.tools.MD5Tool;
import com.torranor.tangsong.tools.Mobile;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends JPush's InstrumentedActivity and also forwards resume and pause to JPushInterface on
 * ABIs other than x86 and x86_64.
 */
public class LoginActivity extends InstrumentedActivity{
	private EditText phone;
	private EditText keyword;
	/**
	 * Created in onCreate and closed in onDestroy; each favourite response callback writes parsed
	 * items through it.
	 */
	private DBManager mgr;
	/**
	 * Recreated on each valid login tap; both login callbacks cancel it, so login() expects it to
	 * have been created first.
	 */
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		phone=(EditText) findViewById(R.id.phone);
		keyword=(EditText) findViewById(R.id.keyword);
		Button loginBtn=(Button) findViewById(R.id.loginbutton);
		Button toregisterBtn=(Button) findViewById(R.id.toregisterBtn);
		Button tochangeBtn=(Button) findViewById(R.id.tochangeBtn);
		
		mgr=new DBManager(this);
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first failing check shows a toast, in this order: empty phone, empty
				// password, phone format, password length. For example, a valid phone with the
				// password "abc" reaches the length check.
				if(TextUtils.isEmpty(phone.getText())) {
					Toast.makeText(LoginActivity.this, "号码不能为空",Toast.LENGTH_SHORT ).show();
				} else if(TextUtils.isEmpty(keyword.getText())){
					Toast.makeText(LoginActivity.this, "密码不能为空",Toast.LENGTH_SHORT ).show();
				}else if(!Mobile.isPhoneNumber(phone.getText().toString())||!Mobile.isNumeric(phone.getText().toString())){
					Toast.makeText(LoginActivity.this, "请输入正确的手机号",Toast.LENGTH_SHORT ).show();
				}else if(keyword.getText().toString().equals("")||keyword.getText().toString().length()<8){
					Toast.makeText(LoginActivity.this, "请输入8位以上密码",Toast.LENGTH_SHORT ).show();
				}else{
					dialog=Config.createLoadingDialog(LoginActivity.this, "登录中...");
					dialog.show();
					// Logs in once the one-second timer finishes
					TimeCount time=new TimeCount(1000,1000);
					time.start();
				}
			}
		});
		
		toregisterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing after starting the register screen removes this activity from the back
				// stack.
				Intent i=new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		tochangeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(LoginActivity.this,SetPadActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	public void onStop() {
		super.onStop();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The same ABI test guards onPause, the device_type choice in login() and the call to
		// init(), so x86 and x86_64 builds never touch JPush.
		if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(this);
		}
	} 
	
	@Override
	protected void onPause() {
		super.onPause();
		if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued Volley requests are cancelled before the database that their callbacks write into
		// is closed.
		MyApplication.cancelPendingRequests();
		mgr.closeDB();
	}
	
	/**
	 * Works as a one-shot delay: with a 1000 ms span, onFinish fires after about a second and
	 * calls login(); onTick is left empty.
	 */
	private class TimeCount extends CountDownTimer{

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			login();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	/**
	 * Initialises JPush with the application context, then sets the device ID as alias and the tag
	 * set {"user"}. The callback ignores the result code. It is called only after a successful
	 * login on non-x86 ABIs.
	 */
	private void init() {
		   JPushInterface.init(getApplicationContext());   
		   Set<String> set=new HashSet<String>();
		   set.add("user");
		   JPushInterface.setAliasAndTags(this, getPhoneImei(LoginActivity.this), set,new TagAliasCallback() {
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {
				
			}});
	}
	
	/**
	 * Returns TelephonyManager.getDeviceId(), which can be null on devices without telephony and
	 * needs the phone-state permission.
	 */
	public static String getPhoneImei(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        return telMgr.getDeviceId();
    }
	
	/**
	 * Queues 30 independent requests, page ids 0 to 9 for each of the three kinds, whether or not
	 * that many pages exist. Their replies can arrive in any order.
	 */
	private void addFavor() {
		int pageCount=10;
		for(int i=0;i<pageCount;i++) {
			getFavorVideos(i);
			getFavorAudios(i);
			getFavorTexts(i);
		}
	}
	
	private void getFavorVideos(final int pageId) {
		// Sessid and user_id are read from the Config cache, so this only works after login() has
		// cached them. For example, pageId 3 becomes "page_id":"3", a JSON string.
		String json="{\"mod\":\"app\",\"ctl\":\"video\",\"act\":\"api_get_favor_videos\",\"data\":{\"sessid\":\""+Config.getCacheSessid(LoginActivity.this)+"\""
				+",\"user_id\":\""+Config.getCacheUser_id(LoginActivity.this)+"\",\"page_id\":\""+pageId+"\"}}";
		String result = "json="+ json + "&sig=" + "fa";
		// Only spaces are escaped, to %20; every other character of the JSON goes into the URL as
		// it is.
		result = result.replaceAll(" ", "%20");
		String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php" + "?" + result;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Replies whose CODE is not 0, and network errors, are silently
							// ignored.
							int code=jsonObject.getInt("CODE");
							if(code==0){
								JSONArray jsonArray = jsonObject.getJSONArray("DATA");
								if(jsonArray.length()>0){
									// Walks DATA from last to first, so items go into the database
									// in reverse array order. Each one is passed to delete before
									// add.
									for(int i=jsonArray.length()-1;i>=0;i--){
										JSONObject o=(JSONObject) jsonArray.opt(i);
										Video item=new Video();
										item.setVideo_id(o.getInt("VIDEO_ID"));
										item.setVideo_name(o.getString("VIDEO_NAME"));
										item.setInit_pic(o.getString("INIT_PIC"));
										item.setTime(o.getString("FAVOR_TIME"));
										mgr.deletefavorVideo(item);
										mgr.addfavorVideos(item);
									}
								}
							}
						} catch (JSONException e) {
							// A missing key aborts the rest of this page, but items already
							// written stay in the database.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		MyApplication.addToRequestQueue(stringRequest, LoginActivity.this);
	}
	
	private void getFavorAudios(final int pageId) {
		// Same request and parsing as getFavorVideos, using the audio module and AUDIO_ID and
		// AUDIO_NAME keys, stored as MyAudio.
		String json="{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_get_favor_audios\",\"data\":{\"sessid\":\""+Config.getCacheSessid(LoginActivity.this)+"\""
				+",\"user_id\":\""+Config.getCacheUser_id(LoginActivity.this)+"\",\"page_id\":\""+pageId+"\"}}";
		String result = "json="+ json + "&sig=" + "fa";
		result = result.replaceAll(" ", "%20");
		String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php" + "?" + result;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code=jsonObject.getInt("CODE");
							if(code==0){
								JSONArray jsonArray = jsonObject.getJSONArray("DATA");
								if(jsonArray.length()>0){
									for(int i=jsonArray.length()-1;i>=0;i--){
										JSONObject o=(JSONObject) jsonArray.opt(i);
										MyAudio item=new MyAudio();
										item.setAudio_id(o.getInt("AUDIO_ID"));
										item.setAudio_name(o.getString("AUDIO_NAME"));
										item.setInit_pic(o.getString("INIT_PIC"));
										item.setTime(o.getString("FAVOR_TIME"));
										mgr.deletefavorAudio(item);
										mgr.addfavorAudios(item);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		MyApplication.addToRequestQueue(stringRequest, LoginActivity.this);
	}
	
	private void getFavorTexts(final int pageId) {
		// Same request and parsing as getFavorVideos, using the text module and TEXT_ID and
		// TEXT_NAME keys, stored as Text.
		String json="{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_get_favor_texts\",\"data\":{\"sessid\":\""+Config.getCacheSessid(LoginActivity.this)+"\""
				+",\"user_id\":\""+Config.getCacheUser_id(LoginActivity.this)+"\",\"page_id\":\""+pageId+"\"}}";
		String result = "json="+ json + "&sig=" + "fa";
		result = result.replaceAll(" ", "%20");
		String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php" + "?" + result;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code=jsonObject.getInt("CODE");
							if(code==0){
								JSONArray jsonArray = jsonObject.getJSONArray("DATA");
								if(jsonArray.length()>0){
									for(int i=jsonArray.length()-1;i>=0;i--){
										JSONObject o=(JSONObject) jsonArray.opt(i);
										Text item=new Text();
										item.setText_id(o.getInt("TEXT_ID"));
										item.setText_name(o.getString("TEXT_NAME"));
										item.setInit_pic(o.getString("INIT_PIC"));
										item.setTime(o.getString("FAVOR_TIME"));
										mgr.deletefavorText(item);
										mgr.addfavorTexts(item);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		MyApplication.addToRequestQueue(stringRequest, LoginActivity.this);
	}
	
	
	private void login() {
		TelephonyManager manager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		String device_os=Build.VERSION.RELEASE;
		String device_id=manager.getDeviceId();
		// On x86 or x86_64 the device type is the fixed string "Tablet"; otherwise it is
		// Build.MODEL.
		String device_type = "";
		if(MyApplication.CPU_ABI.equals("x86")||MyApplication.CPU_ABI.equals("x86_64")){
			device_type="Tablet";
		}else{
			device_type=Build.MODEL;
		}
		String device_info=Build.BRAND;
		// The password is sent as its MD5 hash, and the same hash is cached later through
		// cachePad. device_os joins "Android" with the release, so release "9" gives "Android9".
		String json="{\"mod\":\"system\",\"ctl\":\"logon\",\"act\":\"api_logon\",\"data\":{\"mobile\":\""+phone.getText().toString()+"\""
				+",\"password\":\""+MD5Tool.md5(keyword.getText().toString())+"\",\"device_os\":\"Android"+device_os+"\",\"device_id\":\""+device_id+"\""
				+",\"device_type\":\""+device_type+"\",\"device_info\":\""+device_info+"\"}}";
		String result="json="+json+"&sig="+"fa";
		result=result.replaceAll(" ", "%20");
		String url="https://api.backend.example:8080/TSJY_BackEnd/api.php"+"?"+result;
		StringRequest stringRequest=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Cancelled first on every reply, so the loading dialog closes whatever the
				// outcome.
				dialog.cancel();
				// An HTML reply instead of JSON means the logon was rejected
				if(response.startsWith(" <")){
					Toast.makeText(LoginActivity.this, "账号未注册或密码错误",Toast.LENGTH_SHORT ).show();
				}else{
					try {
						JSONObject jsonObject=new JSONObject(response);
						// CODE is read as a string here, unlike the favourite handlers; a numeric
						// 0 still yields "0".
						String code=jsonObject.getString("CODE");
						if(code.equals("0")){
							 JSONObject subJSONObject=jsonObject.getJSONObject("DATA");
			                    String sessid=subJSONObject.getString("SESSID");
			                    String user_id=subJSONObject.getString("USER_ID");
			                    String user_name=subJSONObject.getString("USERNAME");
			                    String gender=subJSONObject.getString("GENDER");
			                    String birthdate=subJSONObject.getString("BIRTHDATE");
			                    String city=subJSONObject.getString("CITY");
			                    String avatar=subJSONObject.getString("AVATAR");
			                    Log.i("ssss",avatar);
			                    String vip_type=subJSONObject.getString("VIP_TYPE");
			                    String vip_end_date=subJSONObject.getString("VIP_END_DATE");
			                    String created=subJSONObject.getString("CREATED");
			                    // Sessid and user_id must be cached before addFavor() runs,
			                    // because each favourite request reads them from Config.
			                    Config.cachePad(LoginActivity.this, MD5Tool.md5(keyword.getText().toString()));
			                    Config.cacheSessid(LoginActivity.this, sessid);
			        			Config.cacheUser_id(LoginActivity.this, user_id);
			        			Config.cacheUser_name(LoginActivity.this, user_name);
			        			Config.cacheGender(LoginActivity.this, gender);
			        			Config.cacheBirthdate(LoginActivity.this, birthdate);
			        			Config.cacheCity(LoginActivity.this, city);
			        			Config.cacheAvatar(LoginActivity.this, avatar);
			        			Config.cacheVip_type(LoginActivity.this, vip_type);
			        			Config.cacheVip_end_date(LoginActivity.this, vip_end_date);
			        			// Both flags are reset to "yes" on every successful login.
			        			Config.cacheNetTx(LoginActivity.this, "yes");
			        			Config.cacheVipTx(LoginActivity.this, "yes");
			        			Config.cachePhone(LoginActivity.this, phone.getText().toString());
			        			Config.cacheCreated(LoginActivity.this, created);
			        			addFavor();
			        			Intent i=new Intent(LoginActivity.this,UserMainActivity.class);
			        			// Passes the int extra "sss" with value 1 to UserMainActivity.
			        			i.putExtra("sss", 1);
			        			startActivity(i);
			        			finish();
			        			if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")){
			        				init();
			        			}
						}else{
							Toast.makeText(LoginActivity.this, "账号未注册或密码错误",Toast.LENGTH_SHORT ).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures close the dialog and show a toast asking the user to
				// check the connection.
				dialog.cancel();
				Toast.makeText(LoginActivity.this, "网络请求失败,请检查网络配置",Toast.LENGTH_SHORT ).show();
			}
		});
		MyApplication.addToRequestQueue(stringRequest,LoginActivity.this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity and still passes the event to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
