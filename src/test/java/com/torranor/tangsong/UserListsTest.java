/*
 * Robolectric tests of the user section's list screens: favourites, history, messages and the
 * shop. Each test logs in and seeds the local DBManager tables or the server through api(). It
 * then drives a screen opened from the user page and compares rows and started intents with the
 * seeded data. A tab index (0 video, 1 audio, 2 text) selects from LISTS, DETAILS and IDS, so one
 * loop checks each tab's first row, taps it and verifies the target class and id extra.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torranor.tangsong.activity.Audio_detailActivity;
import com.torranor.tangsong.activity.Book_detailActivity;
import com.torranor.tangsong.activity.UserMainActivity;
import com.torranor.tangsong.activity.User_favorActivity;
import com.torranor.tangsong.activity.User_itemdetail;
import com.torranor.tangsong.activity.User_msg_detail;
import com.torranor.tangsong.activity.Video_detailActivity;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class UserListsTest extends AppTestCase {
	/**
	 * Index i in these three arrays belongs to one tab: 0 is video, 1 audio, 2 text. Both tab
	 * tests walk i from 0 to 2, and assertDetail reads DETAILS and IDS with the same index.
	 */
	private static final int[] LISTS = { R.id.vpager_listview1, R.id.vpager_listview2, R.id.vpager_listview3 };
	private static final Class<?>[] DETAILS = { Video_detailActivity.class, Audio_detailActivity.class,
			Book_detailActivity.class };
	/**
	 * Names of the int extras each detail screen takes its item id from; an absent extra reads as
	 * 0 in assertDetail, which matches none of the ids used here.
	 */
	private static final String[] IDS = { "video_id", "audio_id", "text_id" };

	/** Favourites in three tabs, newest first; a tap opens the detail; long press + confirm unfavours. */
	@Test
	public void favouritesListOpenAndUnfavour() throws Exception {
		login();
		DBManager mgr = new DBManager(context());
		mgr.addfavorVideos(video(2, "春晓"));
		mgr.addfavorAudios(audio(3, "静夜思"));
		// Text favourites go to the server as well as the local table, because the unfavour below
		// is also checked against api_get_favor_texts; video and audio are seeded only locally.
		for (int id : new int[] { 5, 6 }) {
			api("app", "text", "api_favor_text", "{\"sessid\":\"" + sessid() + "\",\"text_id\":\"" + id + "\"}");
			// Every seeded row carries the same fixed time, so the expected order (悯农, text 6, in
			// row 0 and 江雪, text 5, in row 1) rests on the later insert showing first, not on the
			// time field.
			mgr.addfavorTexts(text(id, id == 5 ? "江雪" : "悯农"));
		}
		Activity favor = fromUserPage(R.id.user_favorBtn);
		int[] tabs = { R.id.favor_text1, R.id.favor_text2, R.id.favor_text3 };
		String[] names = { "春晓", "静夜思", "悯农" };
		// Expected row-0 ids per tab: video 2, audio 3, and text 6, the later of the two texts.
		int[] ids = { 2, 3, 6 };
		for (int i = 0; i < 3; i++) {
			AbsListView list = showTab(favor, tabs[i], LISTS[i]);
			assertEquals(names[i], name(list, 0));
			click(list, 0);
			assertDetail(nextScreen(favor), i, ids[i]);
		}
		AbsListView texts = (AbsListView) favor.findViewById(R.id.vpager_listview3);
		assertEquals(2, texts.getCount());
		assertEquals("江雪", name(texts, 1));

		// Row 1 is 江雪 (text 5); position 1 and id 1 are passed the same way click() passes an
		// index as both.
		texts.getOnItemLongClickListener().onItemLongClick(texts, row(texts, 1), 1, 1);
		// The long press is expected to open a confirm dialog; tapping its positiveBtn triggers
		// the unfavour, and the toast below waits for its result.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		waitForToast("取消收藏图文成功");
		// Both sides of the unfavour are checked: the local table loses text 5 but keeps 6, and
		// the server list drops from two texts to one with TEXT_ID 6.
		assertFalse(mgr.isfavorText(5));
		assertTrue(mgr.isfavorText(6));
		mgr.closeDB();
		JSONArray held = api("app", "text", "api_get_favor_texts", "{\"sessid\":\"" + sessid() + "\",\"page_id\":\"0\"}")
				.getJSONArray("DATA");
		assertEquals(1, held.length());
		assertEquals(6, held.getJSONObject(0).getInt("TEXT_ID"));
		// The list is looked up again and polled until the screen shows one row, i.e. until it has
		// dropped the unfavoured text.
		waitFor(() -> ((AbsListView) favor.findViewById(R.id.vpager_listview3)).getCount() == 1);
	}

	/** An unfavour confirmed just before the screen closes is dropped with the screen, not sent after it. */
	@Test
	public void unfavourConfirmedThenLeftIsNotSent() throws Exception {
		login();
		// The favourite is put on the server and locally, but the screen is built with its own
		// controller rather than from the user page, so the test can drive pause, stop and destroy
		// itself.
		api("app", "text", "api_favor_text", "{\"sessid\":\"" + sessid() + "\",\"text_id\":\"5\"}");
		DBManager mgr = new DBManager(context());
		mgr.addfavorTexts(text(5, "江雪"));
		mgr.closeDB();
		ActivityController<User_favorActivity> favor = Robolectric.buildActivity(User_favorActivity.class).setup();
		AbsListView texts = showTab(favor.get(), R.id.favor_text3, R.id.vpager_listview3);
		texts.getOnItemLongClickListener().onItemLongClick(texts, row(texts, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		// finish() and the destroy sequence run right after the confirm tap and before settle()
		// lets pending work run; the server must still report one favourite afterwards.
		favor.get().finish();
		favor.pause().stop().destroy();
		settle();
		assertEquals(1, api("app", "text", "api_get_favor_texts", "{\"sessid\":\"" + sessid() + "\",\"page_id\":\"0\"}")
				.getJSONArray("DATA").length());
	}

	/** History in three tabs, newest first; a tap opens the matching detail screen. */
	@Test
	public void historyListsOpenTheDetail() throws Exception {
		login();
		DBManager mgr = new DBManager(context());
		mgr.addVideos(video(4, "登鹳雀楼"));
		mgr.addAudios(audio(7, "江雪"));
		mgr.addTexts(text(1, "静夜思"));
		// Texts 1 then 9 are added with equal times, so 寻隐者不遇 (9) is expected in row 0 and 静夜思 in
		// row 1.
		mgr.addTexts(text(9, "寻隐者不遇"));
		// History is seeded only in the local tables; no api() call is made in this test.
		mgr.closeDB();
		Activity record = fromUserPage(R.id.user_recordBtn);
		int[] tabs = { R.id.record_text1, R.id.record_text2, R.id.record_text3 };
		String[] names = { "登鹳雀楼", "江雪", "寻隐者不遇" };
		int[] ids = { 4, 7, 9 };
		for (int i = 0; i < 3; i++) {
			AbsListView list = showTab(record, tabs[i], LISTS[i]);
			assertEquals(names[i], name(list, 0));
			click(list, 0);
			assertDetail(nextScreen(record), i, ids[i]);
		}
		AbsListView texts = (AbsListView) record.findViewById(R.id.vpager_listview3);
		assertEquals(2, texts.getCount());
		assertEquals("静夜思", name(texts, 1));
	}

	/** The messages list; a tap shows the message's title, date and HTML content. */
	@Test
	public void messagesListAndDetail() throws Exception {
		login();
		// The expected rows are fetched with api_msg_list for page 0; the count comparison assumes
		// the screen shows exactly that page.
		JSONArray messages = api("app", "message", "api_msg_list", "{\"sessid\":\"" + sessid()
				+ "\",\"page_id\":\"0\"}").getJSONArray("DATA");
		Activity screen = fromUserPage(R.id.user_msgBtn);
		AbsListView list = (AbsListView) screen.findViewById(R.id.user_msg_listview);
		// The adapter being set is taken as the sign that the screen's data has arrived.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(messages.length(), list.getCount());
		// The last row is used so the check reaches past the first row; its MESSAGE_ID must travel
		// in the message_id extra.
		JSONObject last = messages.getJSONObject(messages.length() - 1);
		assertEquals(last.getString("TITLE"), text(row(list, messages.length() - 1), R.id.msg_textview1));
		click(list, messages.length() - 1);
		Intent intent = nextScreen(screen);
		assertEquals(last.getInt("MESSAGE_ID"), intent.getIntExtra("message_id", 0));
		JSONObject message = api("app", "message", "api_msg_detail", "{\"sessid\":\"" + sessid()
				+ "\",\"message_id\":\"" + last.getInt("MESSAGE_ID") + "\"}").getJSONObject("DATA");
		// The detail screen is opened with the very intent the list produced, so it loads the
		// message by that id.
		User_msg_detail detail = open(User_msg_detail.class, intent);
		TextView title = (TextView) detail.findViewById(R.id.user_msg_detail_title);
		waitFor(() -> title.getText().length() > 0);
		assertEquals(message.getString("TITLE"), title.getText().toString());
		assertEquals(message.getString("CREATED"), text(detail.getWindow().getDecorView(), R.id.user_msg_detail_created));
		WebView content = (WebView) detail.findViewById(R.id.user_msg_detail_content);
		// The HTML is read through Robolectric's shadow, so it must have been passed to
		// loadDataWithBaseURL rather than loadUrl.
		assertEquals(message.getString("CONTENT"), shadowOf(content).getLastLoadDataWithBaseURL().data);
	}

	/** The shop grid shows items with prices; a tap opens the item's page. */
	@Test
	public void shopGridOpensItemPage() throws Exception {
		login();
		Activity market = fromUserPage(R.id.user_marketBtn);
		AbsListView grid = (AbsListView) market.findViewById(R.id.gridview_market);
		waitFor(() -> grid.getAdapter() != null);
		// Four items are expected; row 1's second field joins the current and the original price
		// in one string.
		assertEquals(4, grid.getCount());
		assertEquals("《宋词三百首》注释本", text(row(grid, 1), R.id.market_textview1));
		assertEquals("¥36.0  原价¥48.0", text(row(grid, 1), R.id.market_textview2));
		click(grid, 1);
		Intent intent = nextScreen(market);
		assertEquals("https://api.backend.example:8080/pages/shop2.html", intent.getStringExtra("URL"));
		User_itemdetail item = open(User_itemdetail.class, intent);
		WebView page = (WebView) item.findViewById(R.id.item_detail);
		// The item page must load the URL extra unchanged; the shadow records the last URL given
		// to loadUrl.
		assertEquals("https://api.backend.example:8080/pages/shop2.html", shadowOf(page).getLastLoadedUrl());
	}

	/** Opens the user page, taps one of its buttons and opens the screen it starts. */
	private static Activity fromUserPage(int button) throws Exception {
		UserMainActivity user = open(UserMainActivity.class, null);
		user.findViewById(button).performClick();
		Intent intent = nextScreen(user);
		// The class to open is read from the started intent, so one helper serves every button;
		// asSubclass throws if that class is not an Activity.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/**
	 * Taps a tab header and runs settle() before returning the list, so callers read rows only
	 * after the tap's work has run.
	 */
	private static AbsListView showTab(Activity screen, int tab, int list) {
		screen.findViewById(tab).performClick();
		settle();
		return (AbsListView) screen.findViewById(list);
	}

	/**
	 * Checks that the intent targets the detail class for kind and carries id in that kind's
	 * extra; a missing extra reads as 0.
	 */
	private static void assertDetail(Intent intent, int kind, int id) {
		assertEquals(DETAILS[kind].getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra(IDS[kind], 0));
	}

	/**
	 * Builds a fresh row from the adapter with no recycled view, so it works whether or not the
	 * list has laid out its children.
	 */
	private static View row(AbsListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Fires the item-click listener for index i, passing i as both position and id.
	 */
	private static void click(AbsListView list, int i) {
		list.performItemClick(row(list, i), i, i);
	}

	/**
	 * The audio and text tabs are read through the same video_moreTextView1 view as the video tab.
	 */
	private static String name(AbsListView list, int i) {
		return text(row(list, i), R.id.video_moreTextView1);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Minimal Video for the local tables: init_pic is the string "null", not a null reference, and
	 * all three builders use one fixed time.
	 */
	private static Video video(int id, String name) {
		Video video = new Video();
		video.setVideo_id(id);
		video.setVideo_name(name);
		video.setInit_pic("null");
		video.setTime("2015-07-01 10:00:00");
		return video;
	}

	private static MyAudio audio(int id, String name) {
		MyAudio audio = new MyAudio();
		audio.setAudio_id(id);
		audio.setAudio_name(name);
		audio.setInit_pic("null");
		audio.setTime("2015-07-01 10:00:00");
		return audio;
	}

	private static Text text(int id, String name) {
		Text text = new Text();
		text.setText_id(id);
		text.setText_name(name);
		text.setInit_pic("null");
		text.setTime("2015-07-01 10:00:00");
		return text;
	}
}
