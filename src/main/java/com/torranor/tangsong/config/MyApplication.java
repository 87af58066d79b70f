package com.torranor.tangsong.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: the one Volley queue, the image loader, the list of open screens for exit(),
 * and the screen now in front, whose requests cancelPendingRequests() keeps.
 */
public class MyApplication extends Application {
	// JPush is not used on x86 devices
	public static String CPU_ABI = Build.CPU_ABI;
	private static List<Activity> activities = new ArrayList<Activity>();
	private static RequestQueue mRequestQueue;
	// the screen that queued each pending request
	private static Map<Request<?>, Context> owners = new WeakHashMap<Request<?>, Context>();
	private static Activity front;

	@Override
	public void onCreate() {
		super.onCreate();
		// MainActivity1 runs the VIP reminder and the update check once per start
		Config.cacheFirst(this, "1");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		mRequestQueue = Volley.newRequestQueue(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				front = activity;
			}
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override
			public void onActivityStarted(Activity activity) {}
			@Override
			public void onActivityPaused(Activity activity) {}
			@Override
			public void onActivityStopped(Activity activity) {}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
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

	// Drops the pending requests of every screen but the one in front, which may have queued its
	// requests in onCreate before the screen it covers stopped.
	public static void cancelPendingRequests() {
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return owners.get(request) != front;
			}
		});
	}
}
