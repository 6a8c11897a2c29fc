/*
 * Shows the sign-in screen: initView casts the context to PageBaseActivity and inflates
 * signin_page with no parent, adding no listeners and no web view.
 */
package com.ralrito.crm.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;

import com.ralrito.crm.PageBaseActivity;
import com.ralrito.crm.R;

public class SigninPage extends BasePage {
	
	public SigninPage(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected void initView() {
		mainActivity = (PageBaseActivity) context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		view = mInflater.inflate(R.layout.signin_page, null);
	}

}
