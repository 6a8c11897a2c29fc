/*
 * Builds a general web screen for a url. It picks a one- or two-title layout from the url's
 * doubleTitle parameter, and for three url patterns turns the text button into a share button
 * filled from intent extras or the current user. It then sets up the pull-to-refresh WebView, the
 * back, close, reload and menu buttons, and a chrome client that copies page titles into the
 * header, and it blocks long-press. Navigation results go out through the handler as numeric
 * message codes. initView requires a PageBaseActivity context and reads the url passed to the
 * constructor.
 */
package com.ralrito.crm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.PageBaseActivity;
import com.ralrito.crm.PageChildActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.QuestionnaireInfo;
import com.ralrito.crm.entity.TvaActivity;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.share.Constants;
import com.ralrito.crm.share.ShareMessage;
import com.ralrito.crm.share.YMSimpleShare;
import com.ralrito.crm.util.UrlUtil;
import com.ralrito.crm.utils.webview.WebUtil;
import com.ralrito.crm.view.fileinput.ReWebChomeClient;
import com.ralrito.crm.widget.MenuPopup;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshWebView;

public class WebPage extends BasePage {

	/**
	 * No url is passed here; every url-dependent branch in initView checks url for null first.
	 */
	public WebPage(Context context, Handler handler) {
		super(context, handler);
	}
	
	public WebPage(Context context, Handler handler, String url){
		super(context, handler, url);
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void initView() {

		mainActivity = (PageBaseActivity) context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		// 如果是两个标题
		if (url != null && "doubleTitle".equals(UrlUtil.getUrlParam(url, "doubleTitle")) ){
			// This layout supplies the child title view that onReceivedTitle fills when the page
			// title is split in two.
			view = mInflater.inflate(R.layout.view_webpage2, null);
		}else{
			view = mInflater.inflate(R.layout.view_webpage, null);
		}
		
		// Each share branch finds the text button, changes its label and builds its own
		// ShareMessage, which the click listener captures as final.
		if(url != null && url.contains("/my/Abouthtml")){
			txtCloseButton = (TextView) view.findViewById(R.id.btn_text_close);
			txtCloseButton.setText("更多");
			final ShareMessage shareMessage = Constants.ShareMessage();
			// getNickName is called without a null check, so this branch requires a signed-in
			// user.
			User user = AppContext.getInstance().getCurrentUser();
			shareMessage.setUrl(Config.getUrlHost() + "/login/download");
			shareMessage.setTilte("示例应用APP下载-云服务版");
			shareMessage.setText(user.getNickName() + "邀请您加入示例应用");
			txtCloseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					YMSimpleShare.showShare(mainActivity, shareMessage);
				}
			});
		}
		Intent intent = mainActivity.getIntent();
		// The questionnaire branch below dereferences this extra, so that url must arrive with an
		// item extra.
		QuestionnaireInfo item = (QuestionnaireInfo)intent.getSerializableExtra("item");
		if(url != null && url.contains("admin/questionnaire/show")){
			txtCloseButton = (TextView) view.findViewById(R.id.btn_text_close);
			txtCloseButton.setText("更多");
			final ShareMessage shareMessage = Constants.ShareMessage();
			shareMessage.setUrl(item.getUrl());
			shareMessage.setTilte(item.getTitleName());
			shareMessage.setText(item.getDescribeed());
			txtCloseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					YMSimpleShare.showShare(mainActivity, shareMessage);
				}
			});
		} 
		// The trainingView branch requires this extra; its type, name and org name fill the share
		// text.
		TvaActivity activity = (TvaActivity)intent.getSerializableExtra("activity");
		if(url != null && url.contains("/industryInform/trainingView")){
			txtCloseButton = (TextView) view.findViewById(R.id.btn_text_close);
			txtCloseButton.setText("更多");
			final ShareMessage shareMessage = Constants.ShareMessage();
			// Here the url is treated as a path appended to the configured host.
			shareMessage.setUrl(Config.getUrlHost() + url);
			shareMessage.setTilte("分享" + activity.getActivityType());
			shareMessage.setText("活动名称:" + activity.getName()+ "  " + activity.getOrgName());
			txtCloseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					YMSimpleShare.showShare(mainActivity, shareMessage);
				}
			});
		} 
		
		webpage_layout_title = (RelativeLayout) view.findViewById(R.id.webpage_layout_title);
		networkTimeout = view.findViewById(R.id.network_timeout);
		mPullWebView = (PullToRefreshWebView) view.findViewById(R.id.webpage_webview);
		webView = mPullWebView.getRefreshableView();
		// The configured instance returned by WebUtil replaces the reference.
		webView = WebUtil.getConfigWebView(webView, context);
		
		// PTR
		mPullWebView.setOnRefreshListener(new OnRefreshListener<WebView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				// Hides the timeout panel before each pull-down reload. The load uses
				// getCombinedUrl(url), not method.
				networkTimeout.setVisibility(View.GONE);
				WebUtil.load(webView, getCombinedUrl(url));
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
			}
		});

		WebSettings settings = webView.getSettings(); 
		// Turns off saving of passwords and form data for this WebView.
		settings.setSavePassword(false);
	    settings.setSaveFormData(false);
	    
		rightimageBtn = (ImageView) view.findViewById(R.id.main_img_RigthimageButton);
		txtCloseButtonParent = view.findViewById(R.id.btn_text_close_parent);
		txtCloseButton = (TextView) view.findViewById(R.id.btn_text_close);
		titleView = (TextView) view.findViewById(R.id.webpage_txt_title);
		titleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		btnBack = (ImageView) view.findViewById(R.id.webpage_img_back);
		txtBack = (TextView) view.findViewById(R.id.webpage_txt_back);

		backBtn = (RelativeLayout) view.findViewById(R.id.webpage_layout_back);
		backBtn.setOnClickListener(new OnClickListener() {

			// History comes first: back steps through WebView history. Only with no history is a
			// message posted: 10001 for a url ending in /login, 214 when hosted in a
			// PageChildActivity, and 11 otherwise.
			@Override
			public void onClick(View v) {
				// 返回
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					if (url != null && url.endsWith("/login")) {
						handler.sendEmptyMessage(10001);
					} else {
						if ( context instanceof PageChildActivity) {
							handler.sendEmptyMessage(214);
						} else {
							handler.sendEmptyMessage(11);
						}
					}
				}
			}
		});
		
		rightimageBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// menuPopup is assigned later in initView, but before any tap can run this
				// listener.
				menuPopup.show(webpage_layout_title);
			}
		});
		
		btnClose = (RelativeLayout) view.findViewById(R.id.webpage_layout_close);
		btnClose.setOnClickListener(new OnClickListener() {

			// Close posts message 15 whatever the WebView history holds.
			@Override
			public void onClick(View v) {
				// 关闭页面
				handler.sendEmptyMessage(15);
			}
		});
		
		// 刷新按钮
		
		rlbtn = (RelativeLayout) view.findViewById(R.id.webpage_layout_reload);
		imvBtn = (ImageView) view.findViewById(R.id.webpage_img_reload);
		rlbtn.setOnClickListener(new OnClickListener() {

			// Reloads method, only when it is non-empty; unlike pull-down, it ignores url.
			@Override
			public void onClick(View v) {
				// 刷新
				if(!method.equals("")){
					WebUtil.load(webView, method);
				}
			}
		});
		
		WebViewClient webViewClient = new CommandHandleWebViewClient(context, handler);
		
		webView.setWebViewClient(webViewClient);
		ReWebChomeClient webChromeClient = new ReWebChomeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view,title);
				if (title != null && !title.contains(getDomain(Config.getUrlHost()))) {
					// 获取两个标题
					if (url != null && "doubleTitle".equals(UrlUtil.getUrlParam(url, "doubleTitle")) ) {
						try{
							TextView titleChild  = (TextView) WebPage.this.view.findViewById(R.id.webpage_txt_title_child);
							// The literal text split is the separator: OrderssplitOpen gives
							// Orders for the main title and Open for the child; a title without it
							// fills only the main title.
							String[] titles = title.split("split");
							titleView.setText(titles[0]);
							if (titles.length > 1 ) {
								titleChild.setText(titles[1]);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					} else {
						titleView.setText(title);
					}
				}
			}
		};
		webChromeClient.setmOpenFileChooserCallBack(mainActivity);
		webView.setWebChromeClient(webChromeClient);
		// Created after the listeners are attached but before initView returns, so the menu button
		// never sees it unset.
		menuPopup = new MenuPopup(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		initData();
		
		setLastUpdateTime();
		//长按默认不可用
		webView.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's default long-press
				// handling, such as text selection, does not run.
				return true;
			}
			
		});
		
		networkTimeout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the timeout panel starts a pull refresh from code, so no drag gesture is
				// needed.
				mPullWebView.doPullRefreshing(true, 200);
			}
		});
	}
	
	private String getDomain(String urlHost){
		return urlHost.replace("http://", "");
	}
}
