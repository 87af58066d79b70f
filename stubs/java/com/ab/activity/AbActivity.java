// Stand-in for AndBase's AbActivity (no reachable registry serves AndBase): only the base class.
package com.ab.activity;

import android.support.v4.app.FragmentActivity;

public class AbActivity extends FragmentActivity {
}
