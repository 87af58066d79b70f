/*
 * Shows a bottom-aligned dialog for choosing a profile picture from the album, the camera, or the
 * system picture button. Album and camera launch an external activity through the host
 * UserMainActivity with request codes 2 and 1, so the picked or captured image comes back to that
 * activity's onActivityResult, not to this dialog. The host cast happens in onCreate, so the
 * context passed in must be a UserMainActivity.
 */
package com.torranor.tangsong.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.torranor.tangsong.R;
import com.torranor.tangsong.activity.UserMainActivity;

import java.io.File;

//****用于头像设置对话框****
public class HeadPicSettingDialog extends Dialog implements View.OnClickListener{

	private Button dialog_album;
	private Button dialog_camera;
	private Button dialog_sys_headpic;
	private Context context;
	private UserMainActivity activity;
	private static final int PHOTO_REQUEST_CAMERA = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	/**
	 * File name under the external storage root that the camera writes to; code that reads the
	 * captured picture back must use the same name.
	 */
	private static final String PHOTO_FILE_NAME = "tangsong_temp_photo.jpg";

	/**
	 * This form leaves the window at its default background and gravity.
	 */
	public HeadPicSettingDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public HeadPicSettingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		// Window styling is applied in the constructor, before onCreate sets the content.
		Window window = this.getWindow();
		window.setBackgroundDrawableResource(R.color.vifrification);
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		window.setAttributes(lp);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_headpic_setting);
		dialog_album = (Button)findViewById(R.id.dialog_album);
		dialog_camera = (Button)findViewById(R.id.dialog_camera);
		dialog_sys_headpic = (Button)findViewById(R.id.dialog_sys_headpic);
		dialog_album.setOnClickListener(this);
		dialog_camera.setOnClickListener(this);
		dialog_sys_headpic.setOnClickListener(this);
		// Throws ClassCastException if the dialog was built with any other kind of Context.
		activity = (UserMainActivity) context;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_camera:
			camera();
			break;

		case R.id.dialog_album:
			gallery();
			break;

		// Only closes the dialog; this class makes no picture change for this choice.
		case R.id.dialog_sys_headpic:
			dismiss();
			break;
		}
	}
	// 从相册挑选
		private void gallery() {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			activity.startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
		}

		// 拍照
		private void camera() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可以用，可用进行存储
			if (hasSdcard()) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(),
								PHOTO_FILE_NAME)));
			}
			// The dialog stays open after launching; neither gallery nor camera calls dismiss.
			activity.startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
		}
		
		private boolean hasSdcard() {
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		}
}
