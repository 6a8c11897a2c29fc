package com.ralrito.crm.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

/**
 * A page shown inside a PageBaseActivity (or a pager): it builds its view in initView and reports
 * to its host through the handler.
 */
public abstract class IPage {
	protected Context context;
	protected Handler handler;
	protected String url;
	protected View view;
	protected WebView webView;
	protected Object data;

	public IPage(Context context, Handler handler) {
		this(context, handler, null, null);
	}

	public IPage(Context context, Handler handler, String url) {
		this(context, handler, url, null);
	}

	/**
	 * initView runs inside this constructor, before any subclass field initializer or constructor
	 * body. A subclass must not rely on its own fields in initView. Only the four fields set above
	 * are ready.
	 */
	public IPage(Context context, Handler handler, String url, Object data) {
		this.context = context;
		this.handler = handler;
		this.url = url;
		this.data = data;
		initView();
	}

	/**
	 * This must set view, and webView too if reload() should work.
	 */
	protected abstract void initView();

	public View getView() {
		return view;
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Pages without a WebView ignore this call.
	 */
	public void reload() {
		if (webView != null) {
			webView.reload();
		}
	}

	public abstract void viewDidLoad();

	public abstract void onDestroy();

	// Nothing calls these; the pages override them, so each is declared here.

	public void openPage(String url) {
	}

	public void viewDidUnload() {
	}

	public void showCloseBtn() {
	}

	public void hideCloseBtn() {
	}

	public void hideBackBtn() {
	}

	public void setNeedReload(boolean needReload) {
	}

	public void setUrl(String url) {
	}

	public void showCodeBtn() {
	}
}
