/*
 * Abstract base for the app's platform fragments; it adds no members of its own.
 */
package com.ralrito.crm.page;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseFragment extends Fragment {
}
