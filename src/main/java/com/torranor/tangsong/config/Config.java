/*
 * Keeps the login session and profile as strings in one private SharedPreferences file, each field
 * through a cache and get pair built on the shared private helpers. Writes use commit, so a value
 * is stored by the time the setter returns. clearData empties the whole file, which is how logging
 * off forgets the session. Also holds small helpers: the loading dialog, JSON unicode escaping and
 * URL percent-encoding of request text, the app version name, and loading HTML into a WebView.
 */
package com.torranor.tangsong.config;

import java.nio.charset.StandardCharsets;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torranor.tangsong.R;

/**
 * The user's session and settings, kept in SharedPreferences, and a few small helpers.
 * Every getter but getCacheSessid gives "null" when the value is unset.
 */
public class Config {
	/**
	 * Every key lives in this one file; renaming it would leave earlier values unread.
	 */
	private static final String PREFS = "config";

	private static void cache(Context context, String key, String value) {
		// commit writes synchronously, so a read straight after sees the new value; its boolean
		// result is ignored.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private static String get(Context context, String key, String def) {
		// def is returned only when the key has never been stored or was cleared.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void cacheSessid(Context context, String value) { cache(context, "sessid", value); }
	// null until login and after clearData: that is how the screens see "not logged in"
	public static String getCacheSessid(Context context) { return get(context, "sessid", null); }

	public static void cacheUser_id(Context context, String value) { cache(context, "user_id", value); }
	/**
	 * Unset gives the text null, which request code concatenates into the JSON just like a real
	 * id.
	 */
	public static String getCacheUser_id(Context context) { return get(context, "user_id", "null"); }

	public static void cacheUser_name(Context context, String value) { cache(context, "user_name", value); }
	public static String getCacheUser_name(Context context) { return get(context, "user_name", "null"); }

	public static void cacheGender(Context context, String value) { cache(context, "gender", value); }
	public static String getCacheGender(Context context) { return get(context, "gender", "null"); }

	public static void cacheBirthdate(Context context, String value) { cache(context, "birthdate", value); }
	public static String getCacheBirthdate(Context context) { return get(context, "birthdate", "null"); }

	public static void cacheCity(Context context, String value) { cache(context, "city", value); }
	public static String getCacheCity(Context context) { return get(context, "city", "null"); }

	public static void cacheAvatar(Context context, String value) { cache(context, "avatar", value); }
	public static String getCacheAvatar(Context context) { return get(context, "avatar", "null"); }

	public static void cacheVip_type(Context context, String value) { cache(context, "vip_type", value); }
	public static String getCacheVip_type(Context context) { return get(context, "vip_type", "null"); }

	public static void cacheVip_end_date(Context context, String value) { cache(context, "vip_end_date", value); }
	public static String getCacheVip_end_date(Context context) { return get(context, "vip_end_date", "null"); }

	public static void cacheNetTx(Context context, String value) { cache(context, "net_tx", value); }
	public static String getCacheNetTX(Context context) { return get(context, "net_tx", "null"); }

	public static void cacheVipTx(Context context, String value) { cache(context, "vip_tx", value); }
	public static String getCacheVipTX(Context context) { return get(context, "vip_tx", "null"); }

	public static void cachePhone(Context context, String value) { cache(context, "phone", value); }
	public static String getCachePhone(Context context) { return get(context, "phone", "null"); }

	public static void cachePad(Context context, String value) { cache(context, "pad", value); }
	public static String getCachePad(Context context) { return get(context, "pad", "null"); }

	/**
	 * Stored but not read back by any getter here.
	 */
	public static void cacheCreated(Context context, String value) { cache(context, "created", value); }

	public static void cacheFirst(Context context, String value) { cache(context, "first", value); }
	/**
	 * MyApplication writes 1 here on every start.
	 */
	public static String getFirst(Context context) { return get(context, "first", "null"); }

	public static void cacheMain(Context context, String value) { cache(context, "main", value); }
	public static String getCacheMain(Context context) { return get(context, "main", "null"); }

	// Log off: forget every stored value.
	public static void clearData(Context context) {
		// Removes every key, first and main included, not only the session.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	// A dialog with a turning picture and the message, shown while a request runs.
	public static Dialog createLoadingDialog(Context context, String msg) {
		// Inflated with no parent; only dialog_view from it becomes the dialog's content.
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.load_animation);
		img.startAnimation(animation);
		tipTextView.setText(msg);
		// Looks come from the loading_dialog style; the caller shows and cancels the dialog.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setContentView(layout);
		return loadingDialog;
	}

	// Non-ASCII characters (every character when all is true) as JSON escapes (backslash, u, four hex
	// digits), so the text can stand inside a JSON string in a URL.
	public static String toUnicode(String str, boolean all) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			if (all || c > 127) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String getAppVersionName(Context context) {
		// Stays empty when the package lookup throws.
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static void loadHtmlView(String html, WebView webView) {
		// No base URL, so relative links in html have no site to resolve against.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	// Percent-encodes (as UTF-8) every character that may not stand raw in a URL; the URL's own
	// delimiters and existing escapes stay, so the server still splits and decodes the query.
	public static String stringByAddingPercentEscapesUsingEncoding(String url) {
		// Unreserved characters, the URL delimiters and %, so existing escapes and the query
		// structure pass through.
		String legal = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#@!$&'()*+,;=%";
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// Bytes from 0x80 up are negative in Java and so always escaped, as is zero: a space
			// becomes %20 and 中 (UTF-8 E4 B8 AD) becomes %E4%B8%AD.
			if (b > 0 && legal.indexOf(b) >= 0) {
				sb.append((char) b);
			} else {
				// Masking with 0xff turns a negative byte into 0 to 255, so it prints as exactly
				// two hex digits.
				sb.append(String.format("%%%02X", b & 0xff));
			}
		}
		return sb.toString();
	}
}
