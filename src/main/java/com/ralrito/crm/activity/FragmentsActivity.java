/*
 * Hosts a chain of fragments, starting with one resolved through ARouter from the 'url' extra. The
 * activity keeps its own fragmentStack next to the FragmentManager back stack: onCreate pushes the
 * first fragment, onPushListener and onPopListener are to be called as fragments are added and
 * removed, and onBackPressed pops the manager's back stack through onPopListener. The top of
 * fragmentStack receives activity results and is what getMainFragment returns. setSwipeBackEnable
 * is turned on only when a back-stack count it reads is 0.
 */
package com.ralrito.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;

import java.util.Stack;

@Route(path = "/ralrito/fragments")
public class FragmentsActivity extends IBaseActivity {

    Intent lastIntent;

    Stack<Fragment> fragmentStack = new Stack<>();

    FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fragment);
        super.onCreate(savedInstanceState);
        lastIntent = getIntent();
        fragmentManager = getSupportFragmentManager();
        String url = lastIntent.getStringExtra("url");
        Fragment fragment = (Fragment) ARouterUtil.build(url).navigation();
        // Every intent extra, including url itself, becomes the fragment's arguments.
        fragment.setArguments(lastIntent.getExtras());
        // The first fragment is added without addToBackStack, so the back-stack count stays 0
        // while it shows.
        fragmentManager.beginTransaction().add(R.id.content, fragment).commit();
        fragmentStack.push(fragment);
    }

    @Override
    public void onBackPressed() {
        try {
            int count = fragmentManager.getBackStackEntryCount();
            LogUtil.d("count:" + count);
            // Zero means only the first fragment is showing, so back leaves the activity.
            if (count == 0) {
                super.onBackPressed();
            } else {
                // onPopListener runs before popBackStack, so the count it reads still includes the
                // entry that is about to be removed.
                onPopListener();
                fragmentManager.popBackStack();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onPopListener() {
        try {
            int count = fragmentManager.getBackStackEntryCount();
            LogUtil.d("count:" + count);
            if(count>0){
                Fragment fragment = fragmentStack.peek();
                // The fragment leaving the stack wakes its target fragment by calling onResume on
                // it directly.
                if(fragment.getTargetFragment()!=null) {
                    fragment.getTargetFragment().onResume();
                }
                fragmentStack.pop();
            }
            if (count == 0) {
                setSwipeBackEnable(true);
            } else {
                setSwipeBackEnable(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onPushListener(Fragment fragment) {
        try {
            fragmentStack.push(fragment);
            int count = fragmentManager.getBackStackEntryCount();
            LogUtil.d("count:" + count);
            // Called after a push, when the count already includes the new entry, so a fragment is
            // stacked and swipe-back stays off.
            if (count == 0) {
                setSwipeBackEnable(true);
            } else {
                setSwipeBackEnable(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the top of fragmentStack, which is the most recently pushed fragment, not always the
     * first one.
     */
    public Fragment getMainFragment() {
        return fragmentStack.peek();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This method forwards results only to the fragment on top of fragmentStack.
        fragmentStack.peek().onActivityResult(requestCode, resultCode, data);
    }
}
