package com.ralrito.crm.view.fileinput;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that hands a page's file input (&lt;input type="file"&gt;) to its host, which
 * picks the file and answers the callback.
 */
public class ReWebChomeClient extends WebChromeClient {

	public interface OpenFileChooserCallBack {
		void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback);
	}

	private OpenFileChooserCallBack mOpenFileChooserCallBack;

	public void setmOpenFileChooserCallBack(OpenFileChooserCallBack openFileChooserCallBack) {
		this.mOpenFileChooserCallBack = openFileChooserCallBack;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		// Returning false with no host set lets the WebView cancel the file input itself.
		if (mOpenFileChooserCallBack == null) {
			return false;
		}
		// Once true is returned, the host must call onReceiveValue exactly once, with null on
		// cancel. Otherwise the page cannot open the chooser again.
		mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback);
		return true;
	}
}
