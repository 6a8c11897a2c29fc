/*
 * Gives screen fragments a shared header and in-page navigation. onActivityCreated finds the back
 * button in the common header and wires it to pop; setHeaderTitle and setRightText fill the other
 * header views once the view exists. push hides this fragment and adds another into R.id.content
 * on the back stack, with this fragment as its target. pop undoes that, or finishes the activity
 * when the stack is empty.
 */
package com.ralrito.crm.fragment.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.RootActivity;
import com.ralrito.crm.activity.FragmentsActivity;
import com.ralrito.crm.utils.AnimationUtil;

/**
 * Fragment 基类：公共头部（返回、标题、右侧文字）、加载框、在同一页面内压入/弹出 Fragment
 */
public class BaseFragment extends Fragment {

    /**
     * Points at this fragment, so anonymous inner classes in subclasses can reach it where this
     * means the inner object.
     */
    protected Fragment mFragment = this;

    protected View commonBackButon;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no view there is no header to wire, so the method stops here.
        if (getView() == null) {
            return;
        }
        commonBackButon = getView().findViewById(R.id.id_common_header_left_return);
        if (commonBackButon != null) {
            // 主页的标签页没有返回按钮，压入的页面和单独打开的页面有
            if (!(getActivity() instanceof RootActivity) || getTargetFragment() != null) {
                // The button is only made visible here, never hidden, so in every other case the
                // layout's own visibility stays in force.
                commonBackButon.setVisibility(View.VISIBLE);
            }
            commonBackButon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pop();
                }
            });
        }
    }

    public void setHeaderTitle(String title) {
        if (getView() == null) {
            return;
        }
        TextView titleView = (TextView) getView().findViewById(R.id.id_common_header_center_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 显示头部右侧文字，点击时调用 onRightPressed
     */
    public void setRightText(String text) {
        if (getView() == null) {
            return;
        }
        // Each call replaces the click listener, so onRightPressed stays the single handler; a
        // layout without this view makes the call do nothing.
        TextView rightView = (TextView) getView().findViewById(R.id.id_common_header_right_text);
        if (rightView != null) {
            rightView.setText(text);
            rightView.setVisibility(View.VISIBLE);
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightPressed();
                }
            });
        }
    }

    /**
     * 头部右侧文字被点击
     */
    protected void onRightPressed() {
    }

    public void showLoading(String message) {
        // instanceof is also false for a null activity, so a detached fragment or a host without
        // IBaseActivity ignores the call.
        if (getActivity() instanceof IBaseActivity) {
            ((IBaseActivity) getActivity()).showLoading(message);
        }
    }

    public void hideLoading() {
        if (getActivity() instanceof IBaseActivity) {
            ((IBaseActivity) getActivity()).hideLoading();
        }
    }

    /**
     * Returns the view unchanged; subclasses may override it.
     */
    public View attachToSwipeBack(View view) {
        return view;
    }

    /**
     * 在当前页面上压入一个 Fragment（可返回），本 Fragment 为它的 target
     */
    public void push(Fragment fragment) {
        // An existing target is kept; the target is what makes the back button visible when the
        // host is RootActivity.
        if (fragment.getTargetFragment() == null) {
            fragment.setTargetFragment(this, 0);
        }
        FragmentActivity activity = getActivity();
        // getActivity() must be non-null here, or this line throws NullPointerException, so push
        // needs an attached fragment.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .hide(this)
                .add(R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        // Runs the commit at once, so the new fragment is already added when onPushListener sees
        // it.
        fragmentManager.executePendingTransactions();
        if (activity instanceof FragmentsActivity) {
            ((FragmentsActivity) activity).onPushListener(fragment);
        }
    }

    /**
     * 弹出当前 Fragment；已是第一个时关闭页面
     */
    public void pop() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (activity instanceof FragmentsActivity) {
                ((FragmentsActivity) activity).onPopListener();
            }
            // Reverses the last push transaction: it removes the top fragment and shows the hidden
            // one again, and it runs asynchronously.
            fragmentManager.popBackStack();
        } else {
            activity.finish();
            AnimationUtil.popActivityAnimation(activity);
        }
    }
}
