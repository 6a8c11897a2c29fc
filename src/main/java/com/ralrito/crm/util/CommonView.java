/*
 * Static helpers that fill in or toggle shared header widgets and attach an empty-state view to
 * lists, looking each view up by id in an Activity or an inflated view.
 */
package com.ralrito.crm.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrito.crm.R;

public class CommonView {
    /**
     * The title and content setters do nothing when the layout lacks the header text view. The
     * show/hide helpers do no such check, so resourceId must exist in the searched hierarchy.
     */
    public static void setHeaderTitle(Activity activity, String title) {
        TextView tv = (TextView) activity.findViewById(R.id.id_common_header_center_title);
        if (tv != null)
            tv.setText(title);
    }

    public static void setHeaderTitle(View exView, String title) {
        TextView tv = (TextView) exView.findViewById(R.id.id_common_header_center_title);
        if (tv != null)
            tv.setText(title);
    }

    public static void showHeaderButton(View exView, int resourceId) {
        exView.findViewById(resourceId).setVisibility(View.VISIBLE);
    }

    public static void setHeaderContent(Activity activity, String title) {
        TextView tv = (TextView) activity.findViewById(R.id.id_schedule_header_content);
        if (tv != null)
            tv.setText(title);
    }

    public static void showHeaderButtonLeft(Activity activity, int resourceId) {
        activity.findViewById(resourceId).setVisibility(View.VISIBLE);
    }

    public static void showHeaderButtonLeft(View exView, int resourceId) {
        exView.findViewById(resourceId).setVisibility(View.VISIBLE);
    }

    public static void hideHeaderButtonLeft(Activity activity, int resourceId) {
        activity.findViewById(resourceId).setVisibility(View.GONE);
    }

    public static void hideHeaderButtonLeft(View exView, int resourceId) {
        exView.findViewById(resourceId).setVisibility(View.GONE);
    }

    /**
     * viewId is the container made visible, while the text always goes to the fixed right-header
     * text view, which must be present.
     */
    public static void showHeaderButtonRight(Activity activity, String str, int viewId) {
        activity.findViewById(viewId).setVisibility(View.VISIBLE);
        TextView tv = (TextView) activity.findViewById(R.id.id_schedule_header_right);
        tv.setText(str);
    }

    public static void showHeaderButtonLeft(Activity activity, String str, int viewId) {
        activity.findViewById(viewId).setVisibility(View.VISIBLE);
        TextView tv = (TextView) activity.findViewById(R.id.id_schedule_header_left_text);
        tv.setText(str);
    }

    public static void setListEmptyView(ListView list) {
        // Uses a default placeholder message saying there is no content yet.
        setListEmptyView(list, "暂时没有内容");
    }

    /**
     * The view is inflated with no parent and then added to the list's parent, which must be a
     * ViewGroup; ListView then shows it instead of the list while the adapter is empty.
     */
    public static void setListEmptyView(ListView list, String emptyDesc) {
        View emptyView = LayoutInflater.from(list.getContext()).inflate(R.layout.layout_empty_data, null);
        ((ViewGroup) list.getParent()).addView(emptyView);
        list.setEmptyView(emptyView);

        TextView textView = (TextView) emptyView.findViewById(R.id.text);
        textView.setText(emptyDesc);
    }

}
