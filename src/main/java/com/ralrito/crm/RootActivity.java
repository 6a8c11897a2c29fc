package com.ralrito.crm;

/**
 * 一级页面（登录、主页）的基类：它们的布局没有公共头部，也就没有返回按钮；
 * 主页标签页的 Fragment 据此不显示返回按钮（见 BaseFragment）
 */
public class RootActivity extends IBaseActivity {
}
