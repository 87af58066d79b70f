/*
 * Edits the signed-in user's profile: nickname, region, sex and birthday. The fields are prefilled
 * from launch extras, and the literal string "null" means unset, so a hint is shown instead.
 * Region, sex and birthday are changed only through pickers: another activity, a list dialog and a
 * date dialog. The update button checks that every field is filled, then sends a single GET to the
 * backend through Volley. On success the values are cached locally; on an expired session the
 * login screen is opened. Pending requests are cancelled when the screen stops or is destroyed.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.torranor.tangsong.widget.MyDatepickerDialog;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class User_setupActivity extends Activity {
	private ImageButton user_setup_back;
	/**
	 * Birth, sex, region and password fields are made non-focusable in onCreate, so a tap only
	 * fires their click listeners.
	 */
	private EditText birthEditText, sexEditText,proEditText,nicknameEditText,setupkey_editText;
	private Button user_update;
	private String user_id,sessid;
	/**
	 * Sex choices loaded from R.array.sex; the list dialog's index maps straight back into this
	 * array.
	 */
	private String[] items ;
	/**
	 * i_birth, i_sex and i_nickname are filled only when the region picker is opened; i_city is
	 * filled only from the launch extra.
	 */
	private String i_nickname,i_birth,i_sex,i_city;
	private Calendar calendar;
	/**
	 * Set to the instance from the latest onCreate.
	 */
	public static Activity USER_SETUP_ACTIVITY;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_setup_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_user_setup);
		MyApplication.addActivity(this);
		USER_SETUP_ACTIVITY=this;
		items = getResources().getStringArray(R.array.sex);
		// Session and user id are read once here and reused unchanged by every update request from
		// this screen.
		sessid=Config.getCacheSessid(this);
		user_id=Config.getCacheUser_id(this);
		user_setup_back=(ImageButton)findViewById(R.id.user_setup_back);
		birthEditText=(EditText)findViewById(R.id.birth_editText);
		sexEditText=(EditText)findViewById(R.id.sex_editText);
		proEditText=(EditText)findViewById(R.id.prov_editText);
		nicknameEditText=(EditText)findViewById(R.id.nickname_editText);
		user_update=(Button)findViewById(R.id.user_updateBtn);
		setupkey_editText=(EditText)findViewById(R.id.setupkey_editText);
		// Giving the back button focus keeps the nickname field from taking focus and raising the
		// keyboard when the screen opens.
		user_setup_back.setFocusable(true);  
		   user_setup_back.setFocusableInTouchMode(true);  
		   user_setup_back.requestFocus();  
		birthEditText.setFocusable(false) ; 
		sexEditText.setFocusable(false) ; 
		proEditText.setFocusable(false) ; 
		setupkey_editText.setFocusable(false) ; 
		// Each of the four extras must be present, since equals is called on the value; the text
		// "null" selects the hint branch.
		if(!getIntent().getStringExtra("birth").equals("null")){
			birthEditText.setText(getIntent().getStringExtra("birth"));
		}else{
			birthEditText.setHint("请选择生日");
		}
		if(!getIntent().getStringExtra("sex").equals("null")){
			sexEditText.setText(getIntent().getStringExtra("sex"));
		}else{
			sexEditText.setHint("请选择性别");
		}
		if(!getIntent().getStringExtra("nickname").equals("null")){
			nicknameEditText.setText(getIntent().getStringExtra("nickname"));
		}else{
			nicknameEditText.setHint("请输入您的昵称");
		}
		if(!getIntent().getStringExtra("city").equals("null")){
			i_city=getIntent().getStringExtra("city");
			proEditText.setText(i_city);
		}else{
			proEditText.setHint("请选择地区");
		}
		// Opens User_setpadActivity on top of this one without finishing it.
		setupkey_editText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(User_setupActivity.this,User_setpadActivity.class);
				startActivity(intent);
			}
		});
		// Same route as the hardware back key in onKeyDown: start UserMainActivity and finish this
		// screen.
		user_setup_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(User_setupActivity.this,UserMainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		birthEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog().show() ;
			}
		});
		sexEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new  AlertDialog.Builder(User_setupActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				builder.create();
				builder.setTitle("请选择性别");
				
				// Picking row which writes items[which] into the field; the choice is sent only
				// when the update button is pressed.
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sexEditText.setText(items[which]);
					}
				});
				builder.show();
			}
		});
		proEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unsaved edits are copied under the same extra keys onCreate reads. A screen that
				// starts this activity again with them can then restore the form.
				Intent intent=new Intent(User_setupActivity.this,User_select_province.class);
				i_birth=birthEditText.getText().toString();
				i_sex=sexEditText.getText().toString();
				i_nickname=nicknameEditText.getText().toString();
				intent.putExtra("birth", i_birth);
				intent.putExtra("sex", i_sex);
				intent.putExtra("nickname", i_nickname);
				startActivity(intent);
			}
		});
		user_update.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: nickname, region, sex, birthday. Only the first empty one
				// is reported, and then nothing is sent.
				if (TextUtils.isEmpty(nicknameEditText.getText())) {
					Toast.makeText(User_setupActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(proEditText.getText())) {
					Toast.makeText(User_setupActivity.this, "请选择地区", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(sexEditText.getText())) {
					Toast.makeText(User_setupActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(birthEditText.getText())) {
					Toast.makeText(User_setupActivity.this, "请选择生日", Toast.LENGTH_SHORT).show();
				}else {
					// Sex, region and nickname pass through Config.toUnicode before going into the
					// JSON; birthdate, sessid and user_id are inserted as typed.
					String genderUnicode=Config.toUnicode(sexEditText.getText().toString(), false);
					String cityUnicode=Config.toUnicode(proEditText.getText().toString(), false);
					String user_nameUnicode=Config.toUnicode(nicknameEditText.getText().toString(), false);
					// Result has the shape
					// {"mod":"system","ctl":"users","act":"api_update_user","data":{"sessid":"…","user_id":"…","username":"…","gender":"…","city":"…","birthdate":"1990-5-3"}}.
					String json="{"+"\"mod\":\"system\",\"ctl\":\"users\",\"act\":\"api_update_user\",\"data\":{"
						        +"\"sessid\":"+"\""+sessid+"\""+","						
								+"\"user_id\":"+"\""+user_id+"\""+","
								+"\"username\":"+"\""+user_nameUnicode+"\""+","
								+"\"gender\":"+"\""+genderUnicode+"\""+","
								+"\"city\":"+"\""+cityUnicode+"\""+","
								+"\"birthdate\":"+"\""+birthEditText.getText().toString()+"\""+""	
								+"}"
								+"}";
						String url="json="+json+"&sig=fa";
						// Only spaces are escaped, so a birthdate or id with a space becomes %20
						// inside the query value.
						url=url.replaceAll(" ", "%20");
						url="https://api.backend.example:8080/TSJY_BackEnd/api.php?"+url;
						StringRequest request=new StringRequest(Method.GET, url, new Listener<String>(){
								//volley支持和自带的网络通信框架，可以直接通过string和json等格式
						@Override
						public void onResponse(String result) {
							try {
								JSONObject object=new JSONObject(result.toString());
								// CODE 0 means success and 1005 means the session has expired. Any
								// other code gets no toast and nothing is cached.
								int code=object.getInt("CODE");
								if (code==0) {
									Toast.makeText(User_setupActivity.this, "信息修改成功", Toast.LENGTH_SHORT).show();
									// Values are read from the fields when the response arrives,
									// not when the request was sent.
									Config.cacheCity(User_setupActivity.this, proEditText.getText().toString());
									Config.cacheBirthdate(User_setupActivity.this, birthEditText.getText().toString());
									Config.cacheGender(User_setupActivity.this, sexEditText.getText().toString());
									Config.cacheUser_name(User_setupActivity.this, nicknameEditText.getText().toString());
								}else if (code==1005){
									// Login is started on top of this screen, which stays in the
									// back stack.
									Toast.makeText(User_setupActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent=new Intent(User_setupActivity.this,LoginActivity.class);
									startActivity(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(User_setupActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
							}			
						}
					},new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(User_setupActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
					MyApplication.addToRequestQueue(request, User_setupActivity.this);
				}
			}
		});
		
	}
	
	/**
	 * A new dialog is built on each call, and it always starts at today's date rather than the
	 * field's current value.
	 */
	public Dialog dialog() {

		// 使用默认时间作为显示
		calendar = Calendar.getInstance();
		
			Dialog dialog = new MyDatepickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// DatePicker months are zero-based and no padding is added, so a pick of year
					// 1990, month 4, day 3 writes "1990-5-3".
					birthEditText.setText(new StringBuilder().append(year).append("-").append(month+1).append("-").append(dayOfMonth).toString());
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog.setTitle("请选择日期");
			return dialog;
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key event still reaches super after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent=new Intent(User_setupActivity.this,UserMainActivity.class);
        	startActivity(intent);
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Done in both onStop and onDestroy; a response arriving after the screen has stopped may
		// therefore never show its toast or update the cache.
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
		// JPush lifecycle calls are skipped on x86 and x86_64 ABIs. onPause uses the same test, so
		// resume and pause stay paired.
		if (!(MyApplication.CPU_ABI.equals("x86"))&&!(MyApplication.CPU_ABI.equals("x86_64"))) {
			JPushInterface.onResume(User_setupActivity.this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!(MyApplication.CPU_ABI.equals("x86"))&&!(MyApplication.CPU_ABI.equals("x86_64"))) {
			JPushInterface.onPause(User_setupActivity.this);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
	}

}
