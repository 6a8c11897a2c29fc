/*
 * Static holder for the Application. register must run first, or getApplication returns null and
 * ToastUtil.singleToast fails.
 */
package com.android.core.lib.context;

import android.app.Application;
import android.content.Context;

public class CoreAppContext {

    private static Application mInstance;

    public static void register(Application context) {
        mInstance = context;
    }


    public static Context getApplication() {
        return mInstance;
    }
}
