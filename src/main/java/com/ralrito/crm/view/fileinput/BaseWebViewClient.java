package com.ralrito.crm.view.fileinput;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebViewClient;

/**
 * WebViewClient that carries the page's context and its host handler for subclasses.
 */
public class BaseWebViewClient extends WebViewClient {
	/**
	 * These fields are left null here. Subclasses assign them.
	 */
	protected Handler handler;
	protected Context context;
}
