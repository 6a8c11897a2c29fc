/*
 * Decides where app launch goes. It shows the welcome layout, then opens the main screen when both
 * a current user and a non-empty token are stored, or the login screen otherwise, and finishes
 * itself.
 */
package com.ralrito.crm.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.activity.LoginActivity;
import com.ralrito.crm.activity.NewMainActivity;
import com.ralrito.crm.utils.StringUtils;

/**
 * 启动页：已有登录用户时进入主页，否则进入登录页
 */
@Route(path = "/ralrito/welcome")
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        if (AppContext.getInstance().getCurrentUser() != null && !StringUtils.isEmpty(AppContext.getInstance().getToken())) {
            startActivity(new Intent(this, NewMainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // Finishing at once takes this screen off the back stack, so Back from the next screen
        // does not return here.
        finish();
    }
}
