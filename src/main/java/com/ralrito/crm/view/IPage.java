package com.ralrito.crm.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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

	public IPage(Context context, Handler handler, String url, Object data) {
		this.context = context;
		this.handler = handler;
		this.url = url;
		this.data = data;
		initView();
	}

	protected abstract void initView();

	public View getView() {
		return view;
	}

	public WebView getWebView() {
		return webView;
	}

	public void reload() {
		if (webView != null) {
			webView.reload();
		}
	}

	/**
	 * Asks the host to open url as a new page (message 7).
	 */
	public void openPage(String url) {
		Message msg = Message.obtain();
		msg.obj = url;
		msg.what = 7;
		handler.sendMessage(msg);
	}

	public abstract void viewDidLoad();

	public abstract void viewDidUnload();

	public abstract void showCloseBtn();

	public abstract void hideCloseBtn();

	public abstract void hideBackBtn();

	public abstract void setNeedReload(boolean needReload);

	public abstract void setUrl(String url);

	public abstract void showCodeBtn();

	public abstract void onDestroy();
}
