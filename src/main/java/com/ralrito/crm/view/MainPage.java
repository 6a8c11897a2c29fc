/*
 * Builds the main web screen: initView inflates the main_webpage layout, takes the WebView out of
 * its pull-to-refresh container and lets WebUtil configure it, then wires the touch handlers.
 * Pulling down calls reload(). Tapping the title bar flips the arrow glyph in the title and loads
 * the stored method into the WebView. The review row runs the page's publish() script. Page events
 * go through a CommandHandleWebViewClient that shares this page's context and handler, and file
 * pickers go to the hosting activity through the chrome client.
 */
package com.ralrito.crm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrito.crm.PageBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.utils.webview.WebUtil;
import com.ralrito.crm.view.fileinput.ReWebChomeClient;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshWebView;

public class MainPage extends BasePage {
	

	public MainPage(Context context, Handler handler) {
		super(context, handler);
	}

	@SuppressLint("InflateParams")
	protected void initView() {
		// The cast throws ClassCastException unless the context is a PageBaseActivity; the same
		// activity is later registered as the file chooser callback.
		mainActivity = (PageBaseActivity) context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		view = mInflater.inflate(R.layout.main_webpage, null);
		mPullWebView = (PullToRefreshWebView) view
				.findViewById(R.id.webpage_webview);
		webView = mPullWebView.getRefreshableView();
		// The instance returned by WebUtil replaces the reference, so every later call uses the
		// configured WebView.
		webView = WebUtil.getConfigWebView(webView, context);

		
		// PTR
		mPullWebView.setOnRefreshListener(new OnRefreshListener<WebView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				reload();
			}

			// Left empty, so only a pull-down refreshes.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
			}
		});
		
		titleView = (TextView) view.findViewById(R.id.main_txt_title);
		rlbtn = (RelativeLayout) view.findViewById(R.id.webpage_layout_reload);
		imvBtn = (ImageView) view.findViewById(R.id.webpage_img_reload);
		
		titleRL = (RelativeLayout) view.findViewById(R.id.main_titleRL);
		titleRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 刷新
				if(!method.equals("")){
					// Runs only when method is non-empty; the arrow is flipped first and the same
					// method is then loaded again.
					String title = titleView.getText().toString();
					// A title holding a down arrow anywhere gets an up arrow; any other title,
					// including one ending in an up arrow, gets a down arrow.
					if(title.lastIndexOf('\u25bc') != -1){
						// The last character is dropped before the new arrow is appended, so the
						// title must already end with an arrow glyph; an empty title throws in the
						// else branch.
						titleView.setText(title.substring(0, title.length() - 1) + "\u25B2");
					}else{
						titleView.setText(title.substring(0, title.length() - 1) + "\u25BC");
					}
					WebUtil.load(webView, method);
				}
			}
		});
		
		RelativeLayout reviewLayout = (RelativeLayout) view.findViewById(R.id.main_layout_review);
		reviewLayout.setOnClickListener(new OnClickListener() {

			// Evaluates JavaScript that calls a global publish() function in the loaded page;
			// nothing is loaded natively.
			@Override
			public void onClick(View v) {
				// 审阅
				WebUtil.loadJs(webView, "eval('publish();');");
			}
		});
		
		// The client receives the same context and handler given to this page, so both report
		// through one handler.
		WebViewClient webViewClient = new CommandHandleWebViewClient(context, handler);
		webView.setWebViewClient(webViewClient);
		ReWebChomeClient webChromeClient = WebUtil.getDefaultChromeClient();
		// The hosting activity receives file-chooser callbacks, so file inputs in the page are
		// served through it.
		webChromeClient.setmOpenFileChooserCallBack(mainActivity);
		webView.setWebChromeClient(webChromeClient);
		
		setLastUpdateTime();
	} 

}
