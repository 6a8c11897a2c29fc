package com.ralrito.crm;

import android.os.Bundle;
import android.view.View;

/**
 * 一级页面（登录、主页）的基类：没有返回按钮
 */
public class RootActivity extends IBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (commonBackButon != null) {
            commonBackButon.setVisibility(View.GONE);
        }
    }
}
