// Stand-in for AndBase's AbStringHttpResponseListener (no reachable registry serves AndBase).
package com.ab.http;

/**
 * Callbacks of AbHttpUtil.post, all on the main thread: onStart, then onSuccess or onFailure,
 * then onFinish.
 */
public abstract class AbStringHttpResponseListener {
	public abstract void onStart();

	public abstract void onSuccess(int statusCode, String content);

	public abstract void onFailure(int statusCode, String content, Throwable error);

	public abstract void onFinish();
}
