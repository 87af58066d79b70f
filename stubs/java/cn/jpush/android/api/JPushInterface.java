// Stand-in for the JPush Android SDK (push service), which no reachable registry serves.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain push interface: there is no push server, so it only keeps the alias and tags the app
 * registers (readable by tests) and answers success on the main thread.
 */
public class JPushInterface {
	public static String alias;
	public static Set<String> tags;

	public static void init(Context context) {
		// no push service to connect to
	}

	public static void onResume(Context context) {
		// no push statistics here
	}

	public static void onPause(Context context) {
		// no push statistics here
	}

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, tags);
			}
		});
	}
}
