/*
 * Exercises the user page and the screens behind it: the profile shown from cached fields,
 * changing the avatar through album pick, crop and upload, editing the profile with its
 * validation, buying VIP through the payment screen, and info pages loaded from assets. Results
 * are checked in the Config cache and, where the server stores them, read back with api. Answers
 * from the picker, the cropper and the payment screen are delivered with receiveResult, so each
 * intent can be checked before its answer is fed back.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torranor.tangsong.activity.LoginActivity;
import com.torranor.tangsong.activity.MainActivity1;
import com.torranor.tangsong.activity.UserMainActivity;
import com.torranor.tangsong.activity.User_banquan;
import com.torranor.tangsong.activity.User_favorActivity;
import com.torranor.tangsong.activity.User_fuwu;
import com.torranor.tangsong.activity.User_marketActivity;
import com.torranor.tangsong.activity.User_moreActivity;
import com.torranor.tangsong.activity.User_msgActivity;
import com.torranor.tangsong.activity.User_recordActivity;
import com.torranor.tangsong.activity.User_select_province;
import com.torranor.tangsong.activity.User_setupActivity;
import com.torranor.tangsong.activity.User_toVip;
import com.torranor.tangsong.activity.User_yinsi;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.tools.MD5Tool;
import com.torranor.tangsong.widget.MyDatepickerDialog;
import com.torranor.tangsong.wxapi.WXPayEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestCase {

	/** The user page shows name, gender and VIP state; its buttons open their screens; logged off: login. */
	@Test
	public void userPageShowsProfileAndOpensItsScreens() throws Exception {
		login();
		MainActivity1 home = open(MainActivity1.class, null);
		home.findViewById(R.id.selfSelectBtn).performClick();
		Intent self = nextScreen(home);
		UserMainActivity user = open(UserMainActivity.class, self);
		// Name and gender are joined with a space; right after login the name is unset and the
		// page shows its placeholder.
		assertEquals("未设置昵称 男", text(user, R.id.user_name));
		// For a non-VIP account both the VIP badge and the VIP text stay invisible.
		assertEquals(View.INVISIBLE, user.findViewById(R.id.isvip).getVisibility());
		assertEquals(View.INVISIBLE, user.findViewById(R.id.viptx).getVisibility());

		Config.cacheUser_name(context(), "李白");
		Config.cacheGender(context(), "女");
		// VIP type 2 picks the vip02 badge, and an end date in the future shows the date and
		// offers renewal.
		Config.cacheVip_type(context(), "2");
		Config.cacheVip_end_date(context(), "2099-12-31");
		// The page reads the cache when it is created, so it is reopened to see the changed
		// values.
		user = open(UserMainActivity.class, self);
		assertEquals("李白 女", text(user, R.id.user_name));
		assertEquals(R.drawable.vip02, shadowOf(user.findViewById(R.id.isvip).getBackground()).getCreatedFromResId());
		assertEquals("VIP到期日：2099-12-31", text(user, R.id.viptx));
		assertEquals("续费VIP", text(user, R.id.tovipTX));
		// A past end date swaps the date text for the expired message.
		Config.cacheVip_end_date(context(), "2000-01-01");
		assertEquals("VIP账号已到期", text(open(UserMainActivity.class, self), R.id.viptx));

		// The two arrays are parallel: buttons[i] must open screens[i].
		int[] buttons = { R.id.user_recordBtn, R.id.user_favorBtn, R.id.user_msgBtn, R.id.user_moreBtn,
				R.id.user_marketBtn, R.id.banquanBtn, R.id.fuwuBtn, R.id.gotoVip, R.id.yinsiBtn, R.id.user_setupBtn };
		Class<?>[] screens = { User_recordActivity.class, User_favorActivity.class, User_msgActivity.class,
				User_moreActivity.class, User_marketActivity.class, User_banquan.class, User_fuwu.class,
				User_toVip.class, User_yinsi.class, User_setupActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			user.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextScreen(user).getComponent().getClassName());
		}

		// Clearing the cache logs the user out, so the page sends them to login and finishes
		// itself instead of showing the profile.
		Config.clearData(context());
		user = open(UserMainActivity.class, self);
		assertEquals(LoginActivity.class.getName(), nextScreen(user).getComponent().getClassName());
		assertTrue(user.isFinishing());
	}

	/** Album, crop, upload: the new avatar URL is cached and the stand-in serves the uploaded picture. */
	@Test
	public void changeAvatarUploadsTheCroppedPicture() throws Exception {
		login();
		UserMainActivity user = open(UserMainActivity.class, null);
		// Tapping the avatar shows a chooser dialog, and its album entry starts an ACTION_PICK
		// intent.
		user.findViewById(R.id.user_pic).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_album).performClick();
		Intent pick = nextScreen(user);
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A 250 by 250 red bitmap is saved as a PNG in the cache directory so the pick can return
		// a real file URI.
		Bitmap picture = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = new File(context().getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		Uri uri = Uri.fromFile(file);
		// Feeds the picked URI back as the picker's answer, which leads the page to start the crop
		// intent for that same URI.
		shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Intent crop = nextScreen(user);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(uri, crop.getData());

		// The crop answer carries the cropped bitmap in the data extra, which starts the upload.
		shadowOf(user).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		waitForToast("上传头像成功");
		String avatar = Config.getCacheAvatar(context());
		assertTrue(avatar.startsWith("https://") && avatar.endsWith(".jpg"));
		assertEquals(picture, ((BitmapDrawable) ((ImageView) user.findViewById(R.id.user_pic))
				.getDrawable()).getBitmap());
		// The server must serve exactly the bytes of this bitmap compressed as JPEG at quality 90,
		// so the upload has to use the same format and quality.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		try (InputStream in = new URL(avatar).openStream()) {
			assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());
		}
		// After a successful upload the chooser dialog is no longer showing.
		assertFalse(dialog.isShowing());
	}

	/** Sex, date, region and nickname saved through api_update_user, cached and held by the stand-in. */
	@Test
	public void editProfileSavesAllFields() throws Exception {
		String phone = login();
		UserMainActivity user = open(UserMainActivity.class, null);
		user.findViewById(R.id.user_setupBtn).performClick();
		User_setupActivity setup = open(User_setupActivity.class, nextScreen(user));

		setup.findViewById(R.id.sex_editText).performClick();
		// The sex field opens an AlertDialog list; row 1 is the one that fills in 女.
		ListView sexes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		sexes.performItemClick(sexes.getAdapter().getView(1, null, sexes), 1, 1);
		assertEquals("女", text(setup, R.id.sex_editText));
		setup.findViewById(R.id.birth_editText).performClick();
		MyDatepickerDialog date = (MyDatepickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 2 is March and the field shows 1990-3-7
		// without zero padding.
		date.updateDate(1990, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the date callback posted by the dialog update the field.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-3-7", text(setup, R.id.birth_editText));
		((EditText) setup.findViewById(R.id.nickname_editText)).setText("李白 太白");

		// Picking a region goes through province then city: row 4 of the provinces, then the first
		// city of that province.
		setup.findViewById(R.id.prov_editText).performClick();
		User_select_province region = open(User_select_province.class, nextScreen(setup));
		tapRow(region, R.id.province_listview, 4);
		assertEquals("石家庄市", tapRow(region, R.id.city_listview, 0));
		// Choosing the city finishes both the setup and region screens and starts a new setup
		// screen carrying the values already entered.
		Intent reopened = nextScreen(region);
		assertTrue(setup.isFinishing() && region.isFinishing());
		assertEquals("1990-3-7", reopened.getStringExtra("birth"));
		setup = open(User_setupActivity.class, reopened);
		assertEquals("石家庄市", text(setup, R.id.prov_editText));
		assertEquals("李白 太白", text(setup, R.id.nickname_editText));
		assertEquals("女", text(setup, R.id.sex_editText));

		// Saving sends all four fields to the server and caches them once it answers.
		setup.findViewById(R.id.user_updateBtn).performClick();
		waitForToast("信息修改成功");
		assertEquals("李白 太白", Config.getCacheUser_name(context()));
		assertEquals("女", Config.getCacheGender(context()));
		assertEquals("石家庄市", Config.getCacheCity(context()));
		assertEquals("1990-3-7", Config.getCacheBirthdate(context()));
		// Logs on again with the same phone and the digest of the password to read the profile the
		// server now holds.
		JSONObject held = api("system", "logon", "api_logon", "{\"mobile\":\"" + phone + "\",\"password\":\""
				+ MD5Tool.md5("12345678") + "\"}").getJSONObject("DATA");
		assertEquals("李白 太白", held.getString("USERNAME"));
		assertEquals("女", held.getString("GENDER"));
		assertEquals("石家庄市", held.getString("CITY"));
		assertEquals("1990-3-7", held.getString("BIRTHDATE"));
	}

	/** Profile rule: each empty field is refused with its toast and nothing is saved. */
	@Test
	public void editProfileRefusesEachEmptyField() throws Exception {
		login();
		// Every field starts as the string null, which the screen treats as unset, as the toasts
		// below show.
		Intent empty = new Intent(context(), User_setupActivity.class).putExtra("birth", "null")
				.putExtra("sex", "null").putExtra("nickname", "null").putExtra("city", "null");
		User_setupActivity setup = open(User_setupActivity.class, empty);
		setup.findViewById(R.id.user_updateBtn).performClick();
		// The checks run in a fixed order, nickname, region, sex, then birth date, and each
		// refusal shows only the first missing field.
		waitForToast("请输入昵称");
		((EditText) setup.findViewById(R.id.nickname_editText)).setText("杜甫");
		setup.findViewById(R.id.user_updateBtn).performClick();
		waitForToast("请选择地区");

		// new Intent(empty) copies the all-null extras, and only the nickname and city are
		// overridden.
		setup = open(User_setupActivity.class, new Intent(empty).putExtra("nickname", "杜甫").putExtra("city", "成都市"));
		setup.findViewById(R.id.user_updateBtn).performClick();
		waitForToast("请选择性别");
		setup.findViewById(R.id.sex_editText).performClick();
		ListView sexes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		sexes.performItemClick(sexes.getAdapter().getView(0, null, sexes), 0, 0);
		setup.findViewById(R.id.user_updateBtn).performClick();
		waitForToast("请选择生日");
		settle();
		// The cached name is still the unset value null, so none of the refused saves wrote
		// anything.
		assertEquals("null", Config.getCacheUser_name(context()));
	}

	/** Package and channel go to api_pay; the payment stand-in answers unpaid; a paid answer re-logs on. */
	@Test
	public void buyVipAnswersUnpaidAndPaidRefreshesSession() throws Exception {
		login();
		UserMainActivity user = open(UserMainActivity.class, null);
		user.findViewById(R.id.gotoVip).performClick();
		User_toVip toVip = open(User_toVip.class, nextScreen(user));
		assertEquals("升级VIP", text(toVip, R.id.title_vip));
		// taocan2 and zhifu2 choose the package and channel, giving a wx charge of 4800 for the
		// six-month package.
		toVip.findViewById(R.id.taocan2).performClick();
		toVip.findViewById(R.id.zhifu2).performClick();
		toVip.findViewById(R.id.zhifuBtn).performClick();
		Intent payIntent = nextScreen(toVip);
		assertEquals(WXPayEntryActivity.class.getName(), payIntent.getComponent().getClassName());
		// The charge travels as JSON in the extra read by the payment library's activity.
		JSONObject charge = new JSONObject(payIntent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
		assertEquals("wx", charge.getString("channel"));
		assertEquals(4800, charge.getInt("amount"));
		assertEquals("VIP黄金会员（6个月）", charge.getString("subject"));

		// The payment screen is only created and finishes itself at once, leaving a result code
		// and intent to forward.
		WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, payIntent).create().get();
		assertTrue(pay.isFinishing());
		// Forwarding the payment screen's own result gives the unpaid answer.
		shadowOf(toVip).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		waitForToast("支付失败");

		// The session id is kept so a re-logon after the paid answer can be detected by its
		// change.
		String before = sessid();
		shadowOf(toVip).receiveResult(payIntent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		waitForToast("支付成功");
		waitFor(() -> !before.equals(sessid()));
		// The new logon's answer still reports a non-VIP account, as the cached type and end date
		// show.
		assertEquals("0", Config.getCacheVip_type(context()));
		assertEquals("null", Config.getCacheVip_end_date(context()));
	}

	/** Each info page loads its page shipped in assets; its back button closes it. */
	@Test
	public void infoPagesLoadTheirPagesAndClose() throws Exception {
		login();
		UserMainActivity user = open(UserMainActivity.class, null);
		User_moreActivity more = open(User_moreActivity.class, null);
		// from, pages and their rows are parallel; each row holds the button that opens the page,
		// its WebView and its back button.
		Activity[] from = { user, user, user, more, more, more, more, more };
		int[][] pages = { { R.id.banquanBtn, R.id.banquanWV, R.id.user_banquan_back },
				{ R.id.fuwuBtn, R.id.fuwuWV, R.id.user_fuwu_back }, { R.id.yinsiBtn, R.id.yinsiWV, R.id.user_yinsi_back },
				{ R.id.aboutUsBtn, R.id.user_aboutusWV, R.id.user_aboutus_back },
				{ R.id.tobeVipBtn, R.id.tobevipWV, R.id.user_tobevip_back },
				{ R.id.user_more_wenxinBtn, R.id.weixinWV, R.id.user_guanzhu_back },
				{ R.id.user_more_weixin, R.id.user_aboutusWV, R.id.user_guanzhu_back },
				{ R.id.user_more_xinlang, R.id.xinlangWV, R.id.user_guanzhu_back } };
		for (int i = 0; i < pages.length; i++) {
			from[i].findViewById(pages[i][0]).performClick();
			Intent intent = nextScreen(from[i]);
			@SuppressWarnings("unchecked")
			Activity page = open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			String url = shadowOf((WebView) page.findViewById(pages[i][1])).getLastLoadedUrl();
			assertTrue(url, url.startsWith("file:///android_asset/"));
			try (InputStream in = context().getAssets().open(url.substring(22))) {
				assertNotEquals(0, in.readAllBytes().length);
			}
			// The back button must finish the page.
			page.findViewById(pages[i][2]).performClick();
			assertTrue(page.isFinishing());
		}
	}

	/** Taps row i of a list on the screen and returns its text. */
	private static String tapRow(Activity activity, int listId, int i) {
		ListView list = (ListView) activity.findViewById(listId);
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, i);
		return list.getAdapter().getItem(i).toString();
	}
}
