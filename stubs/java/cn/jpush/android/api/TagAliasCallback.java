// Stand-in for the JPush Android SDK (push service), which no reachable registry serves.
package cn.jpush.android.api;

import java.util.Set;

/**
 * Answer of JPushInterface.setAliasAndTags; code 0 means done.
 */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
