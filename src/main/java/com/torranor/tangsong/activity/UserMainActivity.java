/*
 * Shows the signed-in user's profile page: avatar, nickname with gender label and VIP status, all
 * read from values cached in Config, plus buttons that open the related sub-pages. With no cached
 * session id, onCreate opens LoginActivity and finishes instead of filling the views. Avatar
 * changes go through onActivityResult: a gallery or camera result is handed to crop, the crop
 * result returns as a bitmap, and update writes that bitmap to external storage and uploads it
 * with the AbHttpUtil instance prepared in onStart. A successful upload caches the server's avatar
 * value and shows the new bitmap at once.
 */
package com.torranor.tangsong.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbDialogUtil;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.tools.MD5Tool;
import com.torranor.tangsong.widget.CircleImageView;
import com.torranor.tangsong.widget.HeadPicSettingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * 个人中心
 * 
 */
public class UserMainActivity extends AbActivity {

	/**
	 * VIP badge image; its background drawable is chosen by the cached VIP type, and it is hidden
	 * when there is no VIP or it has expired.
	 */
	private ImageView isVip;
	private TextView user_name, tovipTX;
	private ImageButton user_page_back, user_setupBtn, user_moreBtn,
			user_recordBtn, user_favorBtn, user_msgBtn, user_marketBtn,
			banquanBtn, fuwuBtn, gotoVip, yinsiBtn;
	private CircleImageView user_pic;
	/**
	 * Avatar-setting dialog, shown by a click on user_pic and dismissed after every activity
	 * result.
	 */
	private Dialog dialog;
	private AbHttpUtil httpUtil;
	/* 头像文件 */
	private static final String PHOTO_FILE_NAME = "tangsong_temp_photo.jpg";
	/**
	 * Set only when a camera result arrives, pointing at PHOTO_FILE_NAME in the external storage
	 * root.
	 */
	private File tempFile;
	/**
	 * Cropped image taken from the crop result; update compresses it to disk, and onSuccess shows
	 * it in user_pic.
	 */
	private Bitmap bitmap;

	/* 请求识别码 */
	private static final int PHOTO_REQUEST_CAMERA = 1;
	/**
	 * onActivityResult dispatches on these three codes; within this class only PHOTO_REQUEST_CUT
	 * is started, by crop.
	 */
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	/**
	 * File name built by update from the user id and an MD5 of the current time; it is the local
	 * file name and also the avatar value sent to the server.
	 */
	private String FilePath;
	private TextView viptx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_mainpage);
		MyApplication.addActivity(this);
		isVip = (ImageView) findViewById(R.id.isvip);
		user_name = (TextView) findViewById(R.id.user_name);
		user_page_back = (ImageButton) findViewById(R.id.user_page_back);
		user_setupBtn = (ImageButton) findViewById(R.id.user_setupBtn);
		user_recordBtn = (ImageButton) findViewById(R.id.user_recordBtn);
		user_favorBtn = (ImageButton) findViewById(R.id.user_favorBtn);
		user_msgBtn = (ImageButton) findViewById(R.id.user_msgBtn);
		user_moreBtn = (ImageButton) findViewById(R.id.user_moreBtn);
		user_marketBtn = (ImageButton) findViewById(R.id.user_marketBtn);
		viptx = (TextView) findViewById(R.id.viptx);
		tovipTX = (TextView) findViewById(R.id.tovipTX);
		banquanBtn = (ImageButton) findViewById(R.id.banquanBtn);
		fuwuBtn = (ImageButton) findViewById(R.id.fuwuBtn);
		gotoVip = (ImageButton) findViewById(R.id.gotoVip);
		user_pic = (CircleImageView) findViewById(R.id.user_pic);
		yinsiBtn = (ImageButton) findViewById(R.id.yinsiBtn);
		// Unless the launching intent carries "sss" equal to 1 (a missing extra reads as 0), the
		// values "0" and "4" are cached through Config.cacheFirst and Config.cacheMain.
		if (getIntent().getIntExtra("sss", 0) != 1) {
			Config.cacheFirst(UserMainActivity.this, "0");
			Config.cacheMain(UserMainActivity.this, "4");
		}

		// Created before the session check, so the dialog exists for the avatar listener and for
		// the dismiss in onActivityResult on either branch.
		dialog = new HeadPicSettingDialog(this, R.style.dialogHeadPicSetting);

		// After finish() the listener setup below still runs, because it sits outside this
		// if/else.
		if (Config.getCacheSessid(this) == null) {
			Intent intent = new Intent(UserMainActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(Config.getCacheAvatar(UserMainActivity.this), user_pic);
			// The literal string "null" is treated as no nickname; either way a gender label is
			// appended, and any gender other than "女" shows "男".
			if (Config.getCacheUser_name(UserMainActivity.this).equals("null")) {
				String gender = Config.getCacheGender(UserMainActivity.this);
				if (gender.equals("女")) {
					user_name.setText("未设置昵称 " + "女");
				} else {
					user_name.setText("未设置昵称 " + "男");
				}
			} else {
				String gender = Config.getCacheGender(UserMainActivity.this);
				if (gender.equals("女")) {
					user_name.setText(Config.getCacheUser_name(UserMainActivity.this) + " " + "女");
				} else {
					user_name.setText(Config.getCacheUser_name(UserMainActivity.this) + " " + "男");
				}
			}

			// The VIP area is filled only when an end date is cached; otherwise both the badge and
			// its text are hidden.
			if (!Config.getCacheVip_end_date(UserMainActivity.this).equals("null")) {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");// 设置日期格式
				SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式

				Date now1 = new Date(System.currentTimeMillis());
				String s = df.format(now1);
				try {
					// The current time is formatted, cut to its first 10 characters (yyyy-MM-dd)
					// and parsed again, so now is midnight today; endTime is also midnight, so on
					// the end date itself now.after(endTime) is false and the account still counts
					// as active until the next day.
					Date now = df2.parse(s.substring(0, 10));
					// parse(String) reads from the start of the text, so a stored value with a
					// trailing time part still yields just the date.
					Date endTime = df2.parse(Config.getCacheVip_end_date(UserMainActivity.this));
					// Types "1", "2" and "3" differ only in the badge drawable; on expiry the
					// badge is hidden but viptx stays visible with the expiry message, and any
					// other type hides both.
					if (Config.getCacheVip_type(UserMainActivity.this).equals("1")) {
						if (now.after(endTime)) {
							isVip.setVisibility(View.INVISIBLE);
							viptx.setText("VIP账号已到期");
						} else {
							isVip.setBackgroundResource(R.drawable.vip01);
							// substring(0, 10) keeps only the yyyy-MM-dd part of the cached end
							// date.
							viptx.setText("VIP到期日：" + Config.getCacheVip_end_date(UserMainActivity.this).substring(0, 10));
							tovipTX.setText("续费VIP");
						}
					} else if (Config.getCacheVip_type(UserMainActivity.this).equals("2")) {
						if (now.after(endTime)) {
							isVip.setVisibility(View.INVISIBLE);
							viptx.setText("VIP账号已到期");
						} else {
							isVip.setBackgroundResource(R.drawable.vip02);
							viptx.setText("VIP到期日：" + Config.getCacheVip_end_date(UserMainActivity.this).substring(0, 10));
							tovipTX.setText("续费VIP");
						}
					} else if (Config.getCacheVip_type(UserMainActivity.this).equals("3")) {
						if (now.after(endTime)) {
							isVip.setVisibility(View.INVISIBLE);
							viptx.setText("VIP账号已到期");
						} else {
							isVip.setBackgroundResource(R.drawable.vip03);
							viptx.setText("VIP到期日：" + Config.getCacheVip_end_date(UserMainActivity.this).substring(0, 10));
							tovipTX.setText("续费VIP");
						}
					} else {
						isVip.setVisibility(View.INVISIBLE);
						viptx.setVisibility(View.INVISIBLE);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				isVip.setVisibility(View.INVISIBLE);
				viptx.setVisibility(View.INVISIBLE);
			}
		}

		user_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});

		gotoVip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_toVip.class);
				startActivity(intent);
			}
		});

		user_page_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Passes the cached profile fields to the settings page as extras and closes this page.
		user_setupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_setupActivity.class);
				String nickname = Config.getCacheUser_name(UserMainActivity.this);
				String sex = Config.getCacheGender(UserMainActivity.this);
				String birth = Config.getCacheBirthdate(UserMainActivity.this);
				String city = Config.getCacheCity(UserMainActivity.this);

				intent.putExtra("birth", birth);
				intent.putExtra("sex", sex);
				intent.putExtra("nickname", nickname);
				intent.putExtra("city", city);
				startActivity(intent);
				finish();
			}
		});

		user_recordBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_recordActivity.class);
				startActivity(intent);
			}
		});

		user_favorBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_favorActivity.class);
				startActivity(intent);
			}
		});

		user_msgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_msgActivity.class);
				startActivity(intent);
			}
		});

		user_moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_moreActivity.class);
				startActivity(intent);
			}
		});

		user_marketBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_marketActivity.class);
				startActivity(intent);
			}
		});

		banquanBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_banquan.class);
				startActivity(intent);
			}
		});

		fuwuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_fuwu.class);
				startActivity(intent);
			}
		});

		yinsiBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserMainActivity.this,
						User_yinsi.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onStart() {
		// Fetched on every start with a 10000 ms (10 s) timeout; update uses this instance for the
		// avatar upload.
		httpUtil = AbHttpUtil.getInstance(UserMainActivity.this);
		httpUtil.setTimeout(10000);
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip all processing but still reach the dialog dismiss
		// below.
		if (resultCode == RESULT_OK) {

			if (requestCode == PHOTO_REQUEST_GALLERY) {

				// A gallery result without data is ignored, so nothing is cropped.
				if (data != null) {

					Uri uri = data.getData();

					crop(uri);

				}

			} else if (requestCode == PHOTO_REQUEST_CAMERA) {// 如果是调用相机拍照时

				// The camera photo is expected at PHOTO_FILE_NAME in the external storage root; if
				// storage is not mounted the result is dropped.
				if (hasSdcard()) {

					tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);

					crop(Uri.fromFile(tempFile));

				}

			} else if (requestCode == PHOTO_REQUEST_CUT) { // 取得裁剪后的图片
				try {
					// The crop request set return-data, so the cropped bitmap arrives in the
					// "data" extra and not as a file; any exception here is only printed.
					bitmap = data.getParcelableExtra("data");
					update();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Runs for every result code, so the dialog closes whether or not an avatar was chosen.
		dialog.dismiss();
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void crop(Uri uri) {

		// Asks a crop activity for a square (1:1) 250 x 250 JPEG returned inline; its result comes
		// back to onActivityResult as PHOTO_REQUEST_CUT.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);// 裁剪框比例

		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 250);

		intent.putExtra("outputY", 250);

		intent.putExtra("outputFormat", "JPEG");// 图片格式

		intent.putExtra("noFaceDetection", true);// 头像识别

		intent.putExtra("return-data", true);

		startActivityForResult(intent, PHOTO_REQUEST_CUT);

	}

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	private boolean hasSdcard() {

		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) { // 检查sdcard是否挂载

			return true;

		} else {

			return false;

		}

	}

	/**
	 * Saves the cropped bitmap to a file, then posts that file with a JSON request describing the
	 * avatar change; the result is handled in the listener callbacks.
	 */
	private void update() {
		Time time = new Time();
		time.setToNow(); // 取得系统时间。
		// The time fields are concatenated without separators before hashing, and Time.month
		// counts from 0, so January contributes "0".
		FilePath = Config.getCacheUser_id(UserMainActivity.this)
				+ MD5Tool.md5("" + time.year + time.month + time.monthDay
						+ time.hour + time.minute + time.second) + ".jpg";
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + FilePath);
		// A file left with the same name is removed before writing.
		if (file.exists()) {
			file.delete();
		}
		// JPEG at quality 90; write failures are only printed and the upload below still runs.
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The request envelope names mod, ctl and act and carries user_id, the new file name as
		// avatar, and sessid; it travels in the query string while the image goes as the multipart
		// "file" parameter.
		String json = "{\"mod\":\"system\",\"ctl\":\"users\",\"act\":\"api_update_user_avatar\","
				+ "\"data\":{\"user_id\":\"" + Config.getCacheUser_id(UserMainActivity.this) + "\""
				+ ",\"avatar\":\"" + FilePath + "\""
				+ ",\"sessid\":\"" + Config.getCacheSessid(UserMainActivity.this)
				+ "\"}}";
		String data = ("json=" + json + "&sig=fa");
		String re_url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + data;
		final AbRequestParams params = new AbRequestParams();
		params.put("file", file);
		// The whole URL, including the JSON, is percent-escaped by Config before posting.
		httpUtil.post(Config.stringByAddingPercentEscapesUsingEncoding(re_url),
				params, new AbStringHttpResponseListener() {

					@Override
					public void onStart() {
						// The progress dialog opened here is removed in onSuccess, onFailure and
						// onFinish, so it closes on every outcome.
						AbDialogUtil.showProgressDialog(UserMainActivity.this, 0,
								"正在上传头像..");
					}

					// 获取数据成功会调用这里
					@Override
					public void onSuccess(int statusCode, String content) {
						// The local copy is deleted as soon as a response arrives, whatever its
						// CODE.
						file.delete();
						AbDialogUtil.removeDialog(UserMainActivity.this);
						try {
							JSONObject jsonObject = new JSONObject(
									content.toString());
							int status = jsonObject.getInt("CODE");
							// CODE 0 means success: the server's avatar value is cached so the
							// next onCreate loads it through ImageLoader, while the local bitmap
							// is shown right away.
							if (status == 0) {
								JSONObject dataJson = jsonObject
										.getJSONObject("DATA");
								String avatar = dataJson.getString("avatar");
								Config.cacheAvatar(UserMainActivity.this,avatar);
								Toast.makeText(UserMainActivity.this,
										"上传头像成功", Toast.LENGTH_SHORT).show();
								user_pic.setImageBitmap(bitmap);
							} else {
								Toast.makeText(UserMainActivity.this,
										"上传头像失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(UserMainActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
						Log.i("result", content.toString());
					}

					// 失败，调用
					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						Toast.makeText(UserMainActivity.this, "上传头像失败",
								Toast.LENGTH_SHORT).show();
						AbDialogUtil.removeDialog(UserMainActivity.this);
					}

					// 完成后调用，失败，成功，都要调
					@Override
					public void onFinish() {
						AbDialogUtil.removeDialog(UserMainActivity.this);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断是否是x86架构的cpu，不是的话则可以使用jpush
  		if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
	   			// Reached only when MyApplication.CPU_ABI is neither x86 nor x86_64; paired with
	   			// the JPush onPause call below.
	   			JPushInterface.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 判断是否是x86架构的cpu，不是的话则可以使用jpush
  		if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
	   			JPushInterface.onPause(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes explicitly, and the event is still passed on to super.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
}
