package com.ralrito.crm;

import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.view.WebPage;

/**
 * Shows the server's web page for the "url" extra (a path on Config.getUrlHost() or a full link).
 */
@Route(path = "/web/webView")
public class PageChildActivity extends PageBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		// The handler must exist before the page, since WebPage sends its commands to it.
		commandHandler = new GlobalHandler();
		currentPage = new WebPage(this, commandHandler, getIntent().getStringExtra("url"));
		setContentView(currentPage.getView());
		currentPage.viewDidLoad();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page's own history, and the activity closes only at its first
		// entry.
		if (currentPage.getWebView().canGoBack()) {
			currentPage.getWebView().goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The page is released before the activity is torn down.
		currentPage.onDestroy();
		super.onDestroy();
	}
}
