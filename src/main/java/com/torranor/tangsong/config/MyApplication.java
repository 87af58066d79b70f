package com.torranor.tangsong.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: the one Volley queue, the image loader, the list of open screens for exit(),
 * and which screen queued each pending request, for cancelPendingRequests().
 */
public class MyApplication extends Application {
	// JPush is not used on x86 devices
	public static String CPU_ABI = Build.CPU_ABI;
	private static List<Activity> activities = new ArrayList<Activity>();
	private static RequestQueue mRequestQueue;
	// the screen that queued each pending request
	private static Map<Request<?>, Context> owners = new WeakHashMap<Request<?>, Context>();

	@Override
	public void onCreate() {
		super.onCreate();
		// MainActivity1 runs the VIP reminder and the update check once per start
		Config.cacheFirst(this, "1");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		mRequestQueue = Volley.newRequestQueue(this);
	}

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	// Finishes every registered screen; the caller goes on.
	public static void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	public static void addToRequestQueue(Request<?> req, Context context) {
		owners.put(req, context);
		mRequestQueue.add(req);
	}

	// Drops the pending requests of the screens that are finishing or gone; a screen that only stopped
	// keeps its requests, and their answers reach it when it comes back.
	public static void cancelPendingRequests() {
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				Activity owner = (Activity) owners.get(request);
				return owner.isFinishing() || owner.isDestroyed();
			}
		});
	}
}
