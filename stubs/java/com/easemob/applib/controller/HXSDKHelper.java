// Stand-in for the easemob demo's applib SDK helper: hands out the new-message notifier.
package com.easemob.applib.controller;

import com.easemob.applib.model.HXNotifier;

public class HXSDKHelper {
    private static HXSDKHelper instance = new HXSDKHelper();

    private HXNotifier notifier = new HXNotifier();

    public static HXSDKHelper getInstance() {
        return instance;
    }

    public HXNotifier getNotifier() {
        return notifier;
    }
}
