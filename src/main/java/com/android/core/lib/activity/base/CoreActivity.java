/*
 * Bare Activity subclass with no members; SearchActivity extends it directly.
 */
package com.android.core.lib.activity.base;

import android.app.Activity;

public class CoreActivity extends Activity {

}
