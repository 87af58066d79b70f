/*
 * Gives the app's Robolectric tests a common base: a backend started once per test class, helpers
 * that run the main looper until a condition holds, and helpers that open screens, read their text
 * and fake finger drags. Tests usually call login first. It registers a fresh random phone through
 * api and stores the logon answer in Config, and later requests then pass sessid. waitFor and
 * settle alternate idling the looper's clock with short real sleeps. This lets posted timers fire
 * and lets answers from other threads arrive before the next check.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.tools.MD5Tool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared test support: the backend stand-in, waiting for the app's requests, a logged-in account. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Base address that api appends its json and sig query parameters to.
	 */
	protected static final String API = "https://api.backend.example:8080/TSJY_BackEnd/api.php";
	private static final Random RANDOM = new Random();

	/**
	 * Runs once for each subclass, before any of its tests, so the backend is up before the first
	 * request of every test class.
	 */
	@BeforeClass
	public static void startBackend() {
		backend.Backend.start();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and its clock (timers, Volley deliveries) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Runs at most 300 rounds of 100 ms of looper time plus a 20 ms real sleep, which is about
		// 30 s of app clock and at least 6 s of wall time before the test fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The condition is checked only after an idle, so even a condition that already holds
			// costs one 100 ms step.
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The real sleep gives work on other threads time to finish; idling alone only
				// advances the looper's own clock.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	/** Lets the app run for a while: timers fire, requests answer. */
	protected static void settle() {
		// Runs a fixed 30 rounds, or 3 s of looper time, with no exit condition; tests use it
		// where they must show that something did not happen.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs create, start, post-create, resume and visible; when no Intent is given, a
		// plain one naming the screen is built.
		return Robolectric.buildActivity(screen, intent == null ? new Intent(context(), screen) : intent).setup()
				.get();
	}

	/** The next screen the activity started, waiting for it. */
	protected static Intent nextScreen(final Activity activity) {
		// An array so the lambda can hand back the Intent it took; getNextStartedActivity removes
		// the Intent from the queue, so each call consumes one start.
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	protected static void waitForToast(final String text) {
		// String.valueOf turns a missing toast into "null", so the check stays false until a toast
		// with that text appears instead of throwing.
		waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	protected static String newPhone() {
		// Pads eight random digits with leading zeros, so 42 becomes 13900000042; every result has
		// 11 digits.
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** One request to the backend stand-in, as the app sends it. */
	protected static JSONObject api(String mod, String ctl, String act, String data) throws Exception {
		// The parts are joined without escaping, so data must already be valid JSON text and mod,
		// ctl and act must contain no quotes.
		String json = "{\"mod\":\"" + mod + "\",\"ctl\":\"" + ctl + "\",\"act\":\"" + act + "\",\"data\":" + data + "}";
		// Only spaces are percent-encoded; braces, quotes and Chinese text go into the URL as
		// written, and sig is always the same value.
		HttpURLConnection conn = (HttpURLConnection) new URL(API + "?json=" + json.replaceAll(" ", "%20") + "&sig=fa")
				.openConnection();
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The body is parsed as one JSON object; callers read DATA from it.
			return new JSONObject(out.toString("UTF-8"));
		}
	}

	/** Registers a new account and logs it on, caching what LoginActivity caches. Returns the phone. */
	protected static String login() throws Exception {
		// A fresh phone on each call gives each test its own account, with its own favourites and
		// session on the backend.
		String phone = newPhone();
		String md5 = MD5Tool.md5("12345678");
		// The brace is left open so the logon request can add device fields before closing it.
		String account = "{\"mobile\":\"" + phone + "\",\"password\":\"" + md5 + "\"";
		// The register answer is ignored; if registering failed, the logon's getJSONObject("DATA")
		// is where the test would break.
		api("system", "logon", "api_register", account + "}");
		JSONObject data = api("system", "logon", "api_logon", account
				+ ",\"device_os\":\"Android\",\"device_id\":\"null\",\"device_type\":\"test\",\"device_info\":\"test\"}")
				.getJSONObject("DATA");
		Context ctx = context();
		// getString throws for any field missing from the logon answer, so a short answer fails
		// the test before any screen opens.
		Config.cacheSessid(ctx, data.getString("SESSID"));
		Config.cacheUser_id(ctx, data.getString("USER_ID"));
		Config.cacheUser_name(ctx, data.getString("USERNAME"));
		Config.cacheGender(ctx, data.getString("GENDER"));
		Config.cacheBirthdate(ctx, data.getString("BIRTHDATE"));
		Config.cacheCity(ctx, data.getString("CITY"));
		Config.cacheAvatar(ctx, data.getString("AVATAR"));
		Config.cacheVip_type(ctx, data.getString("VIP_TYPE"));
		Config.cacheVip_end_date(ctx, data.getString("VIP_END_DATE"));
		// The MD5 of the password is cached, not the plain text.
		Config.cachePad(ctx, md5);
		Config.cachePhone(ctx, phone);
		Config.cacheNetTx(ctx, "yes");
		Config.cacheVipTx(ctx, "yes");
		return phone;
	}

	protected static String sessid() {
		return Config.getCacheSessid(context());
	}

	/** Asserts that the activity started the screen next; returns its Intent. */
	protected static Intent opens(Activity from, Class<?> screen) {
		Intent intent = nextScreen(from);
		// Only the target class name is compared; the caller checks any extras.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String rowText(AdapterView<?> list, int row, int id) {
		// Builds a fresh row from the adapter instead of reading an on-screen child, so rows
		// outside the visible area can be checked too.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** Scrolls the list to its end and pulls up there. */
	protected static void pullUp(AdapterView<?> list, View pull) {
		// Selecting the last row puts the list at its end, so the drag of -600 is an upward pull
		// there.
		list.setSelection(list.getCount() - 1);
		drag(pull, -600);
	}

	/** A finger drag of dy pixels down (or up if negative) across the view. */
	protected static void drag(View view, int dy) {
		// Idling first lets pending layout and posted work finish, so the view has its size before
		// its centre is taken.
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// All events share one timestamp; the drag is split into ten equal MOVE steps, so a dy of
		// -600 moves 60 pixels up per step and the UP lands at y - 600.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
