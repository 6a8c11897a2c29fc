package com.ralrito.crm.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开的页面，最后显示的在最后
 */
public class ActivityManager {

    private static ActivityManager instance = new ActivityManager();

    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 当前页面，没有时为 null
     */
    public synchronized Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
