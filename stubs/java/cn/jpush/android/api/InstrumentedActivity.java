// Stand-in for the JPush Android SDK (push service), which no reachable registry serves.
package cn.jpush.android.api;

import android.app.Activity;

/**
 * The SDK's base activity; the stand-in adds nothing to Activity.
 */
public class InstrumentedActivity extends Activity {
}
