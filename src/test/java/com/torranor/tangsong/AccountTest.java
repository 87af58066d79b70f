/*
 * Drives the account screens under Robolectric and checks what each flow leaves behind: values in
 * Config, rows in the local DB, the push alias and tags, and the session on the server reached
 * through api(). The inherited helpers set up a logged-in account or wait for asynchronous
 * results. The private helpers here type into fields, tap login and call the logon API directly.
 * Accounts from login() log in again with password 12345678.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.torranor.tangsong.activity.Book_detailActivity;
import com.torranor.tangsong.activity.LoginActivity;
import com.torranor.tangsong.activity.RegisterActivity;
import com.torranor.tangsong.activity.SetPadActivity;
import com.torranor.tangsong.activity.UserMainActivity;
import com.torranor.tangsong.activity.User_moreActivity;
import com.torranor.tangsong.activity.User_msgActivity;
import com.torranor.tangsong.activity.User_setpadActivity;
import com.torranor.tangsong.activity.User_setupActivity;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.tools.MD5Tool;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

	/** Logging in caches the profile, stores the account's favourites, sets the push alias, opens the user page. */
	@Test
	public void loginCachesProfileAndFavourites() throws Exception {
		String phone = login();
		String userId = Config.getCacheUser_id(context());
		// Favours video 3 on the server, so the later log-in has a favourite to copy into the DB.
		api("app", "video", "api_favor_video",
				"{\"sessid\":\"" + sessid() + "\",\"video_id\":\"3\",\"user_id\":\"" + userId + "\"}");
		// Clears the cached profile, so the log-in below starts with no user in Config.
		Config.clearData(context());
		String imei = newPhone();
		// A fresh device id, so the alias check below passes only if this log-in set it.
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);

		LoginActivity login = open(LoginActivity.class, null);
		logIn(login, phone, "12345678");
		DBManager db = new DBManager(context());
		// The favourites arrive asynchronously, so the test waits on the DB instead of asserting
		// at once.
		waitFor(() -> db.isfavorVideo(3));
		opens(login, UserMainActivity.class);
		assertEquals(userId, Config.getCacheUser_id(context()));
		assertEquals(phone, Config.getCachePhone(context()));
		// The cache holds the MD5 hex of the password, not the typed text.
		assertEquals(MD5Tool.md5("12345678"), Config.getCachePad(context()));
		// CODE 0 from a call that needs a session shows the cached sessid is live on the server.
		assertEquals(0, api("app", "message", "api_msg_list", "{\"sessid\":\"" + sessid() + "\",\"page_id\":\"0\"}")
				.getInt("CODE"));
		assertEquals(imei, JPushInterface.alias);
		assertEquals(Collections.singleton("user"), JPushInterface.tags);
	}

	/** Login rules: each kind of wrong input has its toast; a wrong password is refused by the server. */
	@Test
	public void loginRefusesWrongInput() throws Exception {
		String phone = login();
		Config.clearData(context());
		LoginActivity login = open(LoginActivity.class, null);
		// Each row is phone, password and expected toast: an empty phone, an empty password, a
		// 10-digit number, a 7-character password, and finally a wrong password that passes the
		// local checks and is refused by the server.
		String[][] cases = { { "", "12345678", "号码不能为空" }, { phone, "", "密码不能为空" },
				{ "1391234567", "12345678", "请输入正确的手机号" }, { phone, "1234567", "请输入8位以上密码" },
				{ phone, "87654321", "账号未注册或密码错误" } };
		for (String[] c : cases) {
			logIn(login, c[0], c[1]);
			// Each case must show its toast before the next one is typed.
			waitForToast(c[2]);
		}
		// No case opened a screen or stored a session.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(sessid());
	}

	/** Register from the login screen (the re-entry must match); then the account logs in. */
	@Test
	public void registerThenLogIn() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.toregisterBtn).performClick();
		RegisterActivity register = open(RegisterActivity.class, opens(login, RegisterActivity.class));
		String phone = newPhone();
		type(register, R.id.phone, phone);
		type(register, R.id.input_keyword, "12345678");
		// The re-entry differs by one digit. The toast is read right after the click without
		// waiting, so this check completes synchronously, before any request.
		type(register, R.id.reinput_keyword, "12345679");
		register.findViewById(R.id.registerbutton).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		type(register, R.id.reinput_keyword, "12345678");
		register.findViewById(R.id.registerbutton).performClick();
		// Success is reported asynchronously, and then the register screen opens the login screen.
		waitForToast("注册成功");
		login = open(LoginActivity.class, opens(register, LoginActivity.class));
		logIn(login, phone, "12345678");
		opens(login, UserMainActivity.class);
		assertEquals(phone, Config.getCachePhone(context()));
	}

	/** Reset a forgotten password from the login screen; the new password logs on, the old one not. */
	@Test
	public void resetPasswordThenLogOn() throws Exception {
		String phone = login();
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.tochangeBtn).performClick();
		SetPadActivity reset = open(SetPadActivity.class, opens(login, SetPadActivity.class));
		type(reset, R.id.set_padphone, phone);
		type(reset, R.id.setpad_input_keyword, "87654321");
		type(reset, R.id.setpad_reinput_keyword, "87654321");
		reset.findViewById(R.id.set_padbutton).performClick();
		waitForToast("密码重置成功");
		opens(reset, LoginActivity.class);
		// These calls go straight to the server: 0 for the new password, 1001 for the old one.
		assertEquals(0, logon(phone, "87654321"));
		assertEquals(1001, logon(phone, "12345678"));
	}

	/** The profile's password field changes the password on the server and in the cache. */
	@Test
	public void changePassword() throws Exception {
		String phone = login();
		User_setupActivity setup = open(User_setupActivity.class, setup("null", "null", "null", "null"));
		setup.findViewById(R.id.setupkey_editText).performClick();
		User_setpadActivity setpad = open(User_setpadActivity.class, opens(setup, User_setpadActivity.class));
		type(setpad, R.id.user_keyword_editText, "abcdefgh");
		type(setpad, R.id.user_reput_pad_editText, "abcdefgh");
		setpad.findViewById(R.id.user_setpad_updateBtn).performClick();
		waitForToast("密码修改成功");
		// The cache is updated along with the server, to the MD5 of the new password.
		assertEquals(MD5Tool.md5("abcdefgh"), Config.getCachePad(context()));
		assertEquals(0, logon(phone, "abcdefgh"));
	}

	/** More stores the reminder toggles, clears the cache, and logs off on the server, in Config and the DB. */
	@Test
	public void settingsAndLogOff() throws Exception {
		login();
		String sessid = sessid();
		Video video = new Video();
		video.setVideo_id(3);
		new DBManager(context()).addfavorVideos(video);
		User_moreActivity more = open(User_moreActivity.class, null);
		more.findViewById(R.id.toggleBtn1).performClick();
		more.findViewById(R.id.toggleBtn2).performClick();
		assertEquals("no", Config.getCacheNetTX(context()));
		// After one click on each toggle, the network reminder reads "no" and the VIP reminder
		// reads "null".
		assertEquals("null", Config.getCacheVipTX(context()));
		more.findViewById(R.id.clean).performClick();
		// String.valueOf turns a missing toast into "null", so the wait doesn't throw before the
		// first toast. Only the prefix is matched.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("清理了"));

		more.findViewById(R.id.login_offBtn).performClick();
		// Log-off asks for confirmation in a dialog, and its positive button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		waitForToast("退出成功");
		opens(more, LoginActivity.class);
		assertNull(sessid());
		// The sessid saved before log-off now gets 1005, the same code the next test treats as an
		// expired session.
		assertEquals(1005, api("app", "message", "api_msg_list", "{\"sessid\":\"" + sessid + "\",\"page_id\":\"0\"}")
				.getInt("CODE"));
		// Logging off also empties the local favourites.
		assertFalse(new DBManager(context()).isfavorVideo(3));
	}

	/** A list load, a post and a detail answered 1005 toast "身份过期，请重新登录" and open LoginActivity. */
	@Test
	public void expiredSessionLeadsToLogin() throws Exception {
		login();
		// Ends the session on the server only, so the app still holds a sessid that the server
		// rejects.
		api("system", "logon", "api_logoff", "{\"sessid\":\"" + sessid() + "\"}");
		User_msgActivity msgs = open(User_msgActivity.class, null);
		waitForToast("身份过期，请重新登录");
		opens(msgs, LoginActivity.class);

		// Clears the earlier toasts, so the next wait can't match the previous message.
		ShadowToast.reset();
		User_setupActivity setup = open(User_setupActivity.class, setup("1990-1-1", "男", "李白", "北京"));
		setup.findViewById(R.id.user_updateBtn).performClick();
		waitForToast("身份过期，请重新登录");
		opens(setup, LoginActivity.class);

		ShadowToast.reset();
		Book_detailActivity detail = open(Book_detailActivity.class,
				new Intent(context(), Book_detailActivity.class).putExtra("text_id", 1));
		waitForToast("身份过期，请重新登录");
		opens(detail, LoginActivity.class);
		// The detail screen finishes itself as well as starting the login screen.
		assertTrue(detail.isFinishing());
	}

	/**
	 * Fills both fields and taps login. Results come asynchronously, so callers wait for a toast
	 * or a started screen.
	 */
	private static void logIn(LoginActivity login, String phone, String password) {
		type(login, R.id.phone, phone);
		type(login, R.id.keyword, password);
		login.findViewById(R.id.loginbutton).performClick();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The CODE of a logon at the stand-in. */
	private static int logon(String phone, String password) throws Exception {
		// Sends the MD5 of the password, as the app does, and returns only the CODE field.
		return api("system", "logon", "api_logon",
				"{\"mobile\":\"" + phone + "\",\"password\":\"" + MD5Tool.md5(password) + "\"}").getInt("CODE");
	}

	/** The profile screen as UserMainActivity opens it. */
	private static Intent setup(String birth, String sex, String nickname, String city) {
		return new Intent(context(), User_setupActivity.class).putExtra("birth", birth).putExtra("sex", sex)
				.putExtra("nickname", nickname).putExtra("city", city);
	}

}
