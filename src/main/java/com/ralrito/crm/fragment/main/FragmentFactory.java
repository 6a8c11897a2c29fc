/*
 * Maps the id of the checked bottom tab on the home page to the fragment for that tab, building a
 * new fragment on every call.
 */
package com.ralrito.crm.fragment.main;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.ralrito.crm.R;
import com.ralrito.crm.fragment.main.item.CrmFragment;
import com.ralrito.crm.fragment.main.item.IndustryFragment;
import com.ralrito.crm.fragment.main.item.MessageFragment;
import com.ralrito.crm.fragment.main.item.UserFragment;
import com.ralrito.crm.fragment.main.item.VisitFragment;

/**
 * 主页底部标签对应的 Fragment
 */
public class FragmentFactory {

    /**
     * Each call returns a fresh instance, so no fragment state carries over between calls.
     */
    public static Fragment getInstance(int checkedId, Handler handler) {
        if (checkedId == R.id.main_rb_visit) {
            return new VisitFragment();// 拜访
        } else if (checkedId == R.id.main_rb_crm) {
            return new CrmFragment();// CRM
        } else if (checkedId == R.id.main_rb_industry) {
            return new IndustryFragment();// 行业
        } else if (checkedId == R.id.main_rb_message) {
            return new MessageFragment();// 消息
        } else if (checkedId == R.id.main_rb_user) {
            return new UserFragment();// 我的
        }
        // Any id other than the five tab ids falls through to null.
        return null;
    }
}
