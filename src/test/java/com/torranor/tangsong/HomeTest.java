/*
 * Drives the home screen and the screens it reaches under Robolectric, using helpers inherited
 * from AppTestCase to open activities, read the intents they start and wait for asynchronous
 * answers from the server. The tests cover the section buttons, the banner that remembers the last
 * section, search with its login and empty-text rules, the VIP reminder chosen from the cached end
 * date, and the update offer shown at start and from More. State passes between steps through the
 * Config cache, so a value is cached before the screen that reads it is opened.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.tangsong.activity.AudioMainActivity;
import com.torranor.tangsong.activity.BookMainActivity;
import com.torranor.tangsong.activity.Book_detailActivity;
import com.torranor.tangsong.activity.LoginActivity;
import com.torranor.tangsong.activity.MainActivity1;
import com.torranor.tangsong.activity.SearchResult;
import com.torranor.tangsong.activity.Update;
import com.torranor.tangsong.activity.UserMainActivity;
import com.torranor.tangsong.activity.User_moreActivity;
import com.torranor.tangsong.activity.User_toVip;
import com.torranor.tangsong.activity.VideoMainActivity;
import com.torranor.tangsong.activity.Video_detailActivity;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.widget.TovipDialog;
import com.torranor.tangsong.widget.UpdateDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestCase {

	/** The five section buttons open their sections; the banner opens the last section visited. */
	@Test
	public void sectionButtonsAndBannerOpenTheSections() {
		MainActivity1 home = open(MainActivity1.class, null);
		// The two arrays are parallel: button i must open sections[i], so a new button needs its
		// section at the same index.
		int[] buttons = { R.id.videoSelectBtn, R.id.mediaSelectBtn, R.id.bookSelectBtn, R.id.selfSelectBtn,
				R.id.specialSelectBtn };
		Class<?>[] sections = { VideoMainActivity.class, AudioMainActivity.class, BookMainActivity.class,
				UserMainActivity.class, User_moreActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Reading the started intent right after each click pairs every button with the screen
			// it opened rather than with an earlier one.
			assertEquals(sections[i].getName(), nextScreen(home).getComponent().getClassName());
		}

		// Opening the book section first makes it the last section visited, which the reopened
		// home screen shows in the banner background and follows when the banner is tapped.
		open(BookMainActivity.class, null);
		home = open(MainActivity1.class, null);
		assertEquals(R.drawable.bookbackground,
				shadowOf(home.findViewById(R.id.videoMainBtn).getBackground()).getCreatedFromResId());
		home.findViewById(R.id.videoMainBtn).performClick();
		Intent opened = nextScreen(home);
		assertEquals(BookMainActivity.class.getName(), opened.getComponent().getClassName());
	}

	/** A logged-in search lists matches of every kind; a tap opens the video or the text detail. */
	@Test
	public void searchListsAllKindsAndOpensTheDetails() throws Exception {
		login();
		MainActivity1 home = open(MainActivity1.class, null);
		((EditText) home.findViewById(R.id.search)).setText("登");
		home.findViewById(R.id.searchBtn).performClick();
		Intent intent = opens(home, SearchResult.class);
		assertEquals("登", intent.getStringExtra("key"));
		SearchResult result = open(SearchResult.class, intent);
		ListView list = (ListView) result.findViewById(R.id.resultListview);
		// Results come from the server asynchronously, so the list has no adapter until the answer
		// is handled.
		waitFor(() -> list.getAdapter() != null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_list);
			TextView kind = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.video_moreTextView2);
			rows.add(name.getText() + "/" + kind.getText());
		}
		// Comparing sets ignores the order of the server's rows but also collapses duplicates, so
		// a row listed twice would still pass.
		assertEquals(new HashSet<String>(Arrays.asList("登鹳雀楼/视频", "登乐游原/音频", "登鹳雀楼/图文", "登乐游原/图文")),
				new HashSet<String>(rows));

		int video = rows.indexOf("登鹳雀楼/视频");
		// performItemClick takes the row view, its position and its id; the position doubles as
		// the id here.
		list.performItemClick(list.getAdapter().getView(video, null, list), video, video);
		// The detail screens receive the item's server id as an extra: 3 for the video row and 8
		// for the text row.
		assertEquals(3, opens(result, Video_detailActivity.class).getIntExtra("video_id", 0));
		int text = rows.indexOf("登乐游原/图文");
		list.performItemClick(list.getAdapter().getView(text, null, list), text, text);
		assertEquals(8, opens(result, Book_detailActivity.class).getIntExtra("text_id", 0));
	}

	/** Search rules: searching needs a login, then some text. */
	@Test
	public void searchNeedsLoginAndText() throws Exception {
		MainActivity1 home = open(MainActivity1.class, null);
		((EditText) home.findViewById(R.id.search)).setText("登");
		home.findViewById(R.id.searchBtn).performClick();
		// Logged off, the search button sends the user to login before the text is considered.
		opens(home, LoginActivity.class);

		login();
		((EditText) home.findViewById(R.id.search)).setText("");
		home.findViewById(R.id.searchBtn).performClick();
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** At start a logged-in VIP account ending soon is reminded; OK opens User_toVip. */
	@Test
	public void vipReminderOpensToVip() throws Exception {
		login();
		// Five days out is under the ten-day threshold, and it is cached before the home screen
		// opens because the check runs at start.
		Config.cacheVip_end_date(context(), vipEnd(5));
		MainActivity1 home = open(MainActivity1.class, null);
		Dialog dialog = vipDialog();
		assertEquals("您的VIP账号即将过期", title(dialog));
		dialog.findViewById(R.id.positiveBtn).performClick();
		opens(home, User_toVip.class);
	}

	/** VIP reminder rules: an end date past, under 10 days away or later gives "已经过期", "即将过期" or no reminder. */
	@Test
	public void vipReminderFollowsTheEndDate() throws Exception {
		login();
		// One day past gives the expired title, nine days the soon-expiring one, and thirty days
		// no dialog.
		int[] days = { -1, 9, 30 };
		String[] reminders = { "您的VIP账号已经过期", "您的VIP账号即将过期", null };
		for (int i = 0; i < days.length; i++) {
			Config.cacheVip_end_date(context(), vipEnd(days[i]));
			open(MainActivity1.class, null);
			Dialog dialog = vipDialog();
			assertEquals(reminders[i], dialog == null ? null : title(dialog));
			if (dialog != null) {
				// vipDialog only takes a dialog still showing, so dismissing keeps the next
				// iteration from finding this one again.
				dialog.dismiss();
			}
		}
	}

	/** The start offers the stand-in's newer version and Update loads its page; More finds it too. */
	@Test
	public void updateCheckOpensTheDownloadPage() {
		String url = "https://api.backend.example:8080/pages/update.html";
		MainActivity1 home = open(MainActivity1.class, null);
		// The version check answers asynchronously, so the test waits until the latest dialog is
		// the update dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("有版本更新", title(dialog));
		dialog.findViewById(R.id.positiveBtn).performClick();
		Intent update = opens(home, Update.class);
		assertEquals(url, update.getStringExtra("url"));
		WebView page = (WebView) open(Update.class, update).findViewById(R.id.xinlangWV);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		User_moreActivity more = open(User_moreActivity.class, null);
		more.findViewById(R.id.checkUpdate).performClick();
		waitForToast("检测到新版本");
		assertEquals(url, opens(more, Update.class).getStringExtra("url"));
	}

	/** Update check rule: an app at the stand-in's latest version (1.1) is told "当前是最新版本" in More. */
	@Test
	public void latestVersionIsNotOffered() {
		// Setting versionName to 1.1 makes the installed version equal the latest one the server
		// reports, so More must not offer an update.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "1.1";
		User_moreActivity more = open(User_moreActivity.class, null);
		more.findViewById(R.id.checkUpdate).performClick();
		waitForToast("当前是最新版本");
		assertNull(shadowOf(more).getNextStartedActivity());
	}


	/** A VIP end date some days from today, as the server gives it. */
	private static String vipEnd(int days) {
		// days is multiplied by a long literal, so the product stays long: vipEnd(5) is now plus
		// 432,000,000 ms, formatted with Locale.ROOT so the text does not depend on the default
		// locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
				.format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** The VIP reminder showing, or null. */
	private static Dialog vipDialog() {
		// Keeps the last dialog shown so far that is exactly a TovipDialog and still showing, so
		// subclasses and dismissed reminders are skipped.
		Dialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.getClass() == TovipDialog.class && dialog.isShowing()) {
				shown = dialog;
			}
		}
		return shown;
	}

	/**
	 * Reads the title from the dialog's titleTV view, which every dialog passed here must contain.
	 */
	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.titleTV)).getText().toString();
	}
}
