/*
 * Checks the rules of the app's small helpers without going through screens: the Config cache with
 * its defaults and clearing, the MD5 digest and Unicode escaping, phone and number checks, query
 * parsing by URLAnalysis, and the local DBManager tables. One test shows how a request queued
 * through MyApplication for a screen follows that screen's lifecycle. Each test sets up its own
 * data, though the cache and database are shared through the app context.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.activity.User_more_aboutUs;
import com.torranor.tangsong.activity.User_msgActivity;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.tools.MD5Tool;
import com.torranor.tangsong.tools.Mobile;
import com.torranor.tangsong.tools.URLAnalysis;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RulesTest extends AppTestCase {

	/** Config: first is "1" at app start; sessid null and the rest "null" when unset; each setter feeds its getter. */
	@Test
	public void configKeysAndDefaults() {
		Context c = context();
		// First reads 1 when the app has started; after clearData it reads null like the other
		// keys.
		assertEquals("1", Config.getFirst(c));
		Config.clearData(c);
		assertNull(Config.getCacheSessid(c));
		for (String value : stored(c)) {
			assertEquals("null", value);
		}
		Config.cacheSessid(c, "s");
		// values follows the order of stored(): index 12 is First and index 13 is Main, so the
		// setters below fill 1 to 14 in that order.
		String[] values = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14" };
		Config.cacheUser_id(c, "1");
		Config.cacheUser_name(c, "2");
		Config.cacheGender(c, "3");
		Config.cacheBirthdate(c, "4");
		Config.cacheCity(c, "5");
		Config.cacheAvatar(c, "6");
		Config.cacheVip_type(c, "7");
		Config.cacheVip_end_date(c, "8");
		Config.cacheNetTx(c, "9");
		Config.cacheVipTx(c, "10");
		Config.cachePhone(c, "11");
		Config.cachePad(c, "12");
		Config.cacheFirst(c, "13");
		Config.cacheMain(c, "14");
		assertEquals("s", Config.getCacheSessid(c));
		assertArrayEquals(values, stored(c));
		Config.clearData(c);
		assertNull(Config.getCacheSessid(c));
		assertEquals("null", Config.getCacheUser_id(c));
	}

	/**
	 * Collects every cached value except the session id, which reads as Java null rather than the
	 * string null when unset.
	 */
	private static String[] stored(Context c) {
		return new String[] { Config.getCacheUser_id(c), Config.getCacheUser_name(c), Config.getCacheGender(c),
				Config.getCacheBirthdate(c), Config.getCacheCity(c), Config.getCacheAvatar(c), Config.getCacheVip_type(c),
				Config.getCacheVip_end_date(c), Config.getCacheNetTX(c), Config.getCacheVipTX(c), Config.getCachePhone(c),
				Config.getCachePad(c), Config.getFirst(c), Config.getCacheMain(c) };
	}

	/** MD5Tool gives the lower-case hex digest the server stores; Config.toUnicode escapes only non-ASCII. */
	@Test
	public void digestAndUnicodeEscapes() {
		assertEquals("25d55ad283aa400af464c76d713c07ad", MD5Tool.md5("12345678"));
		// Each non-ASCII character becomes a backslash u and four lower-case hex digits,
		// zero-padded as for é; letters, digits and the space stay as they are.
		assertEquals("\\u674e\\u767d a1\\u00e9", Config.toUnicode("李白 a1é", false));
	}

	/** Mobile: a phone number is 11 digits starting 1 then 3-9; numeric means digits only. */
	@Test
	public void phoneAndNumberChecks() {
		assertTrue(Mobile.isPhoneNumber("13912345678"));
		assertTrue(Mobile.isPhoneNumber("19912345678"));
		// The second digit must be 3 to 9, so a 2 there fails, as do 10 or 12 digits and any
		// letter.
		assertFalse(Mobile.isPhoneNumber("12912345678"));
		assertFalse(Mobile.isPhoneNumber("1391234567"));
		assertFalse(Mobile.isPhoneNumber("139123456789"));
		assertFalse(Mobile.isPhoneNumber("1391234567a"));
		assertTrue(Mobile.isNumeric("0123"));
		// The empty string is not numeric; at least one digit is needed.
		assertFalse(Mobile.isNumeric(""));
		assertFalse(Mobile.isNumeric("12a"));
	}

	/** Analysis(url) then getParam(key) gives the value of the key in the URL's query. */
	@Test
	public void urlAnalysisReadsTheQuery() {
		URLAnalysis url = new URLAnalysis();
		// Both an empty value and a bare key without = read as the empty string, and an absent key
		// reads as null.
		url.analysis("http://www.host.example?name=zhangsan&age=18&empty=&flag");
		assertEquals("zhangsan", url.getParam("name"));
		assertEquals("18", url.getParam("age"));
		assertEquals("", url.getParam("empty"));
		assertEquals("", url.getParam("flag"));
		assertNull(url.getParam("sex"));
		// A string with no ? is parsed as a query; a repeated key keeps its last value, and each
		// new analysis drops the previous URL's keys.
		url.analysis("id=7&id=8");
		assertEquals("8", url.getParam("id"));
		assertNull(url.getParam("name"));
	}

	/** DBManager: deleting by id removes only that item, so re-adding moves it last; deleteDB empties the tables. */
	/** A screen that stops for another keeps its pending request (nothing sends it again); a finished one drops it. */
	@Test
	public void pendingRequestsOutliveStopButNotFinish() throws Exception {
		login();
		// Port 0 picks any free port on loopback; nothing reads from the socket, so the request
		// stays pending without an answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ActivityController<User_msgActivity> msg = Robolectric.buildActivity(User_msgActivity.class).setup();
			StringRequest request = new StringRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", r -> {}, e -> {});
			// The request is tied to the messages screen so its lifecycle decides whether the
			// request is cancelled.
			MyApplication.addToRequestQueue(request, msg.get());
			// Starting another screen and stopping the messages screen is the case where the
			// request must survive.
			Robolectric.buildActivity(User_more_aboutUs.class).setup();
			msg.pause().stop();
			assertFalse(request.isCanceled());
			// Only a finishing screen that is destroyed cancels the requests tied to it.
			msg.get().finish();
			msg.destroy();
			assertTrue(request.isCanceled());
		}
	}

	@Test
	public void localDbDeletesByIdAndDeleteDbEmptiesAll() {
		DBManager mgr = new DBManager(context());
		// Ids 1 and 2 are added to each of the six tables: history and favourites for videos,
		// audios and texts.
		for (int id = 1; id <= 2; id++) {
			mgr.addVideos(video(id));
			mgr.addAudios(new MyAudio(id, "a", "p", "t"));
			mgr.addTexts(new Text(id, "t", "p", "t"));
			mgr.addfavorVideos(video(id));
			mgr.addfavorAudios(new MyAudio(id, "a", "p", "t"));
			mgr.addfavorTexts(new Text(id, "t", "p", "t"));
		}
		// Deleting video 1 and adding it again places it after video 2, so index 1 holds id 1.
		mgr.deletevideo(video(1));
		mgr.addVideos(video(1));
		mgr.deleteAudio(new MyAudio(1, "a", "p", "t"));
		mgr.deleteText(new Text(1, "t", "p", "t"));
		assertEquals(2, mgr.getVideos().size());
		assertEquals(1, mgr.getVideos().get(1).getVideo_id());
		assertEquals(2, mgr.getAudios().get(0).getAudio_id());
		assertEquals(1, mgr.getTexts().size());
		mgr.deletefavorAudio(new MyAudio(1, "a", "p", "t"));
		assertFalse(mgr.isfavorAudio(1));
		assertTrue(mgr.isfavorAudio(2) && mgr.isfavorVideo(1) && mgr.isfavorText(2));
		// Text 3 was never added, so it is not a favourite.
		assertFalse(mgr.isfavorText(3));

		// The open manager is closed before deleteDB, and a new manager then sees empty tables.
		mgr.closeDB();
		mgr.deleteDB(context());
		mgr = new DBManager(context());
		assertTrue(mgr.getVideos().isEmpty() && mgr.getfavorVideo().isEmpty() && mgr.getfavorTexts().isEmpty());
		mgr.closeDB();
	}

	/**
	 * Only the id and name are set; deletes and favourite checks above match by id.
	 */
	private static Video video(int id) {
		Video video = new Video();
		video.setVideo_id(id);
		video.setVideo_name("v");
		return video;
	}
}
