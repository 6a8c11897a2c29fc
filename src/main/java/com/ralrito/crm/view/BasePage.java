/*
 * Hosts an H5 page in a WebView and connects it to native Android code. Relative page paths load
 * through getCombinedUrl, which adds the device id, token, timestamp and a signature. The inner
 * web view client intercepts every navigation. It treats eycs-prefixed URLs and "/go?" paths as
 * commands, parses their parameters with url2map and turns most of them into Handler messages
 * identified by integer codes, while other same-host URLs are forwarded as page-open requests.
 * Title-bar views are set up by commands and by onPageStarted, and the shared method field carries
 * the JavaScript callback chosen by the latest command. A static queue shared by all pages drops a
 * command repeated within one second.
 */
package com.ralrito.crm.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChat;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.PageBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.dialog.CustomListDialog.OnDialogItemClickListener;
import com.ralrito.crm.dialog.LoadingDialog;
import com.ralrito.crm.share.ShareMessage;
import com.ralrito.crm.t3.SweetAlertDialog;
import com.ralrito.crm.t3.SweetAlertDialog.OnSweetClickListener;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.FileUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.SystemUtil;
import com.ralrito.crm.util.TxtReaderUtil;
import com.ralrito.crm.util.UrlUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.utils.webview.CmdVo;
import com.ralrito.crm.utils.webview.WebUtil;
import com.ralrito.crm.view.fileinput.BaseWebViewClient;
import com.ralrito.crm.widget.ActionItem;
import com.ralrito.crm.widget.MenuPopup;
import com.ralrito.crm.widget.MenuPopup.OnItemOnClickListener;
import com.lee.pullrefresh.ui.PullToRefreshWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasePage extends IPage implements IH5Support {

	protected ImageView btnBack;
	protected RelativeLayout backBtn;
	protected TextView titleView;
	protected ImageView rightimageBtn;
	protected RelativeLayout titleRL;
	protected RelativeLayout webpage_layout_title;
	protected TextView txtBack;
	protected RelativeLayout rlbtn;
	protected TextView txtCloseButton;
	protected RelativeLayout eyaoCodeBtn;
	protected RelativeLayout btnClose;
	protected View txtCloseButtonParent;
	protected RelativeLayout refreshhead;
	protected ImageView imvBtn;
	/**
	 * Holds the JavaScript callback named by the most recent set_showalert, set_back_action,
	 * set_title_selected or set_custom_button command; each of those overwrites it, so only the
	 * last one survives. The last three store it as "javascript:eval('cb();');", or
	 * "javascript:void(0);" when no callback is given, while the alert path stores the bare name.
	 */
	protected String method = "";
	protected String title;
	/**
	 * Set through setNeedReload and cleared by reload; viewDidLoad consults it only after the page
	 * has loaded once.
	 */
	protected boolean needReload;
	/**
	 * 一个页面之中是否加载过
	 */
	protected boolean isLoaded;
	protected boolean isRedirect;

	protected View networkTimeout;

	/**
	 * Static, so recent commands from every BasePage instance share one history; validCMD appends
	 * to it and trims it.
	 */
	private static List<CmdVo> cmdQueue = new ArrayList<CmdVo>();

	protected PullToRefreshWebView mPullWebView;
	MenuPopup menuPopup;
	SwipeRefreshLayout refreshableView;

	/**
	 * Any message posted here, whatever its code, reloads the WebView and then stops the
	 * swipe-refresh spinner, so refreshableView must be assigned before a message arrives.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			reload();
			refreshableView.setRefreshing(false);
		}
	};

	/**
	 * The constructors cast the given context, so a page can only be built from a
	 * PageBaseActivity; any other Context throws ClassCastException.
	 */
	protected PageBaseActivity mainActivity;
	
	public BasePage(Context context, Handler handler) {
		super(context, handler);
		mainActivity=((PageBaseActivity) context);
	}
	public BasePage(Context context,Handler handler,String url) {
        super(context,handler,url);
        mainActivity=((PageBaseActivity) context);
    }
	public void onRefresh() {

	};

	@Override
	protected void initView() {
		
	}

	// 扫一扫
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void addScanBtn(String url) {
		// Turns the right title-bar area into a "更多" text button and replaces any earlier click
		// listener on its parent. The menu items map by position: 0 sends code 7 with "/add", 1
		// starts GroupsActivity and 2 sends empty code 23, and the dialog is cancelled after any
		// choice. The url argument is not read.
		rlbtn.setVisibility(View.VISIBLE);
		btnClose.setVisibility(View.GONE);
		txtCloseButton.setText("更多");
		txtCloseButton.setVisibility(View.VISIBLE);
		txtCloseButtonParent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String[] nameList = new String[] { "发起聊天", "群聊", "扫一扫" };
				final CustomListDialog dialog = new CustomListDialog(context, nameList);
				dialog.setOnDialogItemClickListener(new OnDialogItemClickListener() {

					@Override
					public void onItemClick(View view, int position, long id) {
						switch (position) {
						case 0: {
							Message msg = new Message();
							msg.obj = "/add";
							msg.what = 7;
							handler.sendMessage(msg);
							break;
						}
						case 1: {
							// 群聊
							Intent intent = new Intent();
							intent.setClass(context, GroupsActivity.class);
							context.startActivity(intent);
							break;
						}
						case 2: {

							// 扫一扫
							handler.sendEmptyMessage(23);
							break;
						}
						default:
							break;
						}
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});

	}

	/**
	 * Reads three CSS and two JS raw resources into two strings in the order shown, then passes
	 * each string to a page-side eyLoading function inside a single-quoted JS literal, with the
	 * content inserted as read.
	 */
	private void initeyaores(WebView view) {
		String eyaorencss = "";
		eyaorencss += TxtReaderUtil.getString(context.getResources().openRawResource(R.raw.bootstrapmincss));
		eyaorencss += TxtReaderUtil.getString(context.getResources().openRawResource(R.raw.fontawesomemincss));
		eyaorencss += TxtReaderUtil.getString(context.getResources().openRawResource(R.raw.stylecss));
		String eyaorenjs = "";
		eyaorenjs += TxtReaderUtil.getString(context.getResources().openRawResource(R.raw.jqueryformminjs));
		eyaorenjs += TxtReaderUtil.getString(context.getResources().openRawResource(R.raw.bootstrapminjs));
		WebUtil.loadJs(view, "eyLoading.mobilecss('" + eyaorencss + "')");
		WebUtil.loadJs(view, "eyLoading.mobilejs('" + eyaorenjs + "')");
	}

	@Override
	public void hideBackBtn() {
		if (backBtn != null) {
			backBtn.setVisibility(View.GONE);
			backBtn.postInvalidate();
		}
	}

	@Override
	public void showCodeBtn() {
		eyaoCodeBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void showCloseBtn() {
		rlbtn.setVisibility(View.VISIBLE);
		// The image close button is shown only while the text button has no label, so a label set
		// by set_custom_button or onPageStarted keeps it hidden.
		if (txtCloseButton.getText().equals(""))
			btnClose.setVisibility(View.VISIBLE);
		else
			btnClose.setVisibility(View.GONE);
	}

	@Override
	public void hideCloseBtn() {
		btnClose.setVisibility(View.GONE);
	}

	@Override
	public void viewDidLoad() {
		// The first call loads the signed URL; once onPageFinished has set isLoaded, later calls
		// only reload, and only when needReload was set.
		if (!isLoaded) {
			WebUtil.load(webView, getCombinedUrl(url));

		} else {
			if (needReload) {
				reload();
			}
		}
	}

	@Override
	public void viewDidUnload() {
		webView.removeAllViews();
	}

	@Override
	@SuppressLint("JavascriptInterface")
	public void setUrl(String url) {
		// Only records the URL and registers this page as current in AppContext; nothing loads
		// until viewDidLoad runs.
		this.url = url;
		AppContext.getInstance().setcurrentWebPage(this);
		AppContext.getInstance().setPushPage(true);
	}

	/**
	 * 为url添加公共参数
	 */
	protected String getCombinedUrl(String targetUrl) {
		// Absolute http(s) URLs come back unchanged. For "user/list" with a host that does not end
		// in "/", the result is host +
		// "/user/list?__deviceid__=D&__token__=T&__timestamp__=N&__sign__=S". The token pair is
		// left out when no token is stored.
		LogUtil.d("getCombinedUrl target url：" + targetUrl);
		if (targetUrl == null) {
			return null;
		}
		String result;
		if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
			LogUtil.d("getCombinedUrl result url：" + targetUrl);
			return targetUrl;
		}
		result = targetUrl;
		// A slash is added only when the path lacks a leading one and the host lacks a trailing
		// one, e.g. host "H" and "a/b" give "H/a/b".
		if (!result.startsWith("/") && !Config.getUrlHost().endsWith("/")) {
			result = "/" + result;
		}
		String deviceid = SystemUtil.getDeviceId(context);
		// "&" is used instead of "?" when the target already carries a query, so existing
		// parameters are kept ahead of the added ones.
		if (targetUrl.contains("?")) {
			result += "&__deviceid__=" + deviceid;
		} else {
			result += "?__deviceid__=" + deviceid;
		}
		String token = AppContext.getInstance().getToken();
		if (!StringUtils.isEmpty(token)) {
			result += "&__token__=" + token;
		}
		result += "&__timestamp__=" + String.valueOf(System.currentTimeMillis());
		result = Config.getUrlHost() + result;

		// The sign is computed by UrlUtil from every parameter parsed out of the full URL so far,
		// so it has to be appended last and after the host prefix.
		Map<String, String> maptemp = UrlUtil.url2map(result);
		String sign = UrlUtil.getApiSign(maptemp);
		result += "&__sign__=" + sign;

		LogUtil.d("getCombinedUrl result url：" + result);
		return result;
	}

	@Override
	public void reload() {
		// Clears needReload right after starting the reload, so a later viewDidLoad does not
		// reload again unless the flag is set anew.
		webView.reload();
		needReload = false;
		LogUtil.d("环信登录状态：" + EMChat.getInstance().isLoggedIn());
	}

	@Override
	public void setNeedReload(boolean needReload) {
		this.needReload = needReload;
	}

	@Override
	public void show(String str) {
		Toast.makeText(getView().getContext(), str, Toast.LENGTH_LONG).show();
	}

	private boolean checkIsNotOpenNew(String url) {
		Map<String, String> params = url2map(url);
		// Only the exact value "true" for _notopennew counts; any other value or its absence lets
		// the URL open as a new page.
		if (params != null && "true".equals(params.get("_notopennew"))) {
			return true;
		}
		return false;
	}

	private void getLastHxmsg(String url) {
		// Sends the whole parsed query map as the message object under code 202.
		Map<String, String> tm = url2map(url);
		Message msg = Message.obtain();
		msg.obj = tm;
		msg.what = 202;
		handler.sendMessage(msg);
	}

	private void logined(String url) {
		Map<String, String> tm = url2map(url);
		// Logs only whether a token is present and the key names, not the values.
		Log.i("parms", "__token__:" + (tm.get("__token__") != null));
		Log.i("parms", tm.keySet().toString());
		// Writes five values from the query to the private "token_file" preferences. commit()
		// writes synchronously, so they are stored before message 100 is sent. A missing parameter
		// yields null, which putString treats like removing that key.
		SharedPreferences sharedPreferences = context.getSharedPreferences("token_file", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();

		String token = tm.get("__token__");
		editor.putString("token", token);
		String hx_u = tm.get("hx_u");
		editor.putString("hx_u", hx_u);
		String hx_p = tm.get("hx_p");
		editor.putString("hx_p", hx_p);
		String hx_n = tm.get("hx_n");
		editor.putString("hx_n", hx_n);
		String EMPID = tm.get("EMPID");
		editor.putString("EMPID", EMPID);
		editor.commit();
		Message msg = Message.obtain();
		msg.obj = tm;
		msg.what = 100;
		handler.sendMessage(msg);
	}

	/**
	 * 系统对接，聊天
	 */
	private void chatTo(String url) {
		// Sends the parsed query map under code 103.
		Map<String, String> tm = url2map(url);
		Message msg = Message.obtain();
		msg.obj = tm;
		msg.what = 103;
		handler.sendMessage(msg);
	}

	/**
	 * 系统对接，LANDSCAPE
	 */
	private void LANDSCAPE(String url) {
		// Sends the parsed query map under code 208; PORTRAIT below uses 209 the same way.
		Map<String, String> tm = url2map(url);
		Message msg = Message.obtain();
		msg.obj = tm;
		msg.what = 208;
		handler.sendMessage(msg);
	}

	/**
	 * 系统对接，PORTRAIT
	 */
	private void PORTRAIT(String url) {
		Map<String, String> tm = url2map(url);
		Message msg = Message.obtain();
		msg.obj = tm;
		msg.what = 209;
		handler.sendMessage(msg);
	}

	/**
	 * 登出,系统集成
	 */
	private void logout(String url) {
		// Sends the parsed query map under code 102.
		Message msg = Message.obtain();
		msg.what = 102;
		Map<String, String> tm = url2map(url);
		msg.obj = tm;
		handler.sendMessage(msg);
	}

	/**
	 * 用于转换url的param到map，做统一处理用
	 */
	public static Map<String, String> url2map(String url) {
		String[] urlSplit = url.split("\\?");
		String query = "";
		if (urlSplit.length > 1) {
			query = urlSplit[1];
		}
		Log.i("hx", "pstr:" + query);
		String[] params = query.split("&");
		Map<String, String> tm = new HashMap<>();
		for (String s : params) {
			String[] pair = s.split("=");
			// pair[1] is only the text up to the next '=', and a decoding failure drops just that
			// pair.
			if (pair.length > 1) {
				try {
					tm.put(pair[0], URLDecoder.decode(pair[1], "utf-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e("parms", e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return tm;
	}

	/**
	 * 调用javascript 方法
	 *
	 * @param methodName
	 *            方法名称
	 * @param params
	 *            参数列表
	 */
	public void invokeJavascript(String methodName, String[] params) {
		// Parameters are pasted in raw and joined with commas, so string arguments must carry
		// their own quotes: ("f", {"1", "'a'"}) gives "f(1,'a')".
		String script = methodName + "(";
		for (int i = 0; i < params.length; i++) {
			if (i == params.length - 1) {
				script += params[i] + ")";
			} else {
				script += params[i] + ",";
			}
		}
		WebUtil.loadJs(webView, script);

	}

	@Override
	public void openPage(String url) {
		// Decodes the URL with the platform-default URLDecoder and asks the handler to open it
		// under code 7, the same code shouldOverrideUrlLoading uses for ordinary same-host links.
		Message msg = Message.obtain();
		msg.obj = URLDecoder.decode(url);
		msg.what = 7;
		handler.sendMessage(msg);
	}

	@Override
	public void onDestroy() {
	};

	void initData() {
		// menuPopup must be set before this runs. Position 0 sends code 7 with a contact-list
		// path, and every other position sends empty code 23.
		menuPopup.addAction(new ActionItem(context, "发起聊天", R.drawable.icon_talk));
		menuPopup.addAction(new ActionItem(context, "扫一扫", R.drawable.icon_saoma));
		menuPopup.setItemOnClickListener(new OnItemOnClickListener() {
			@Override
			public void onItemClick(ActionItem item, int position) {
				switch (position) {
				case 0:
					Message msg = Message.obtain();
					msg.obj = "/userInfo/userPushMessageContactList";
					msg.what = 7;
					handler.sendMessage(msg);
					break;
				default:
					// 扫一扫
					handler.sendEmptyMessage(23);
					break;
				}
			}
		});
	}

	public void doActivityVisitTime(String url) {
		// A missing time parameter puts null under visitTime in the bundle sent with code 200.
		Map<String, String> params = url2map(url);
		Message msg = Message.obtain();
		msg.what = 200;
		Bundle bundle = new Bundle();
		bundle.putString("visitTime", params.get("time"));

		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void showImages(String url) {
		// Sends the parsed query map under code 201.
		Message msg = Message.obtain();
		msg.obj = url2map(url);
		msg.what = 201;
		handler.sendMessage(msg);
	}

	public void share(String url) {
		// Copies url, img, title and text from the query into a ShareMessage and sends it under
		// code 255; absent keys stay null.
		Map<String, String> data = url2map(url);

		ShareMessage shareMessage = new ShareMessage();
		shareMessage.setUrl(data.get("url"));

		shareMessage.setImg(data.get("img"));

		shareMessage.setTilte(data.get("title"));
		shareMessage.setText(data.get("text"));
		Message msg = Message.obtain();
		msg.obj = shareMessage;
		msg.what = 255;
		handler.sendMessage(msg);
	}

	public void version(String url) {
		// Calls the page function named by cb with the app version as a double-quoted string, e.g.
		// cb=onVer runs onVer("<version>").
		String cb = url2map(url).get("cb");
		String version = SystemUtil.getVersion();
		Log.d("EYAPP", "version:" + version);
		WebUtil.loadJs(webView, cb + "(\"" + version + "\")");
	}

	public void setTitle(String url) {
		// A missing title parameter sets null text on titleView.
		String title = url2map(url).get("title");
		titleView.setText(title);
	}

	protected void setLastUpdateTime() {
		// Labels the pull-to-refresh header with month-day and 24-hour time of the moment of the
		// call.
		String text = DateFormatUtil.format(new Date(), "MM-dd HH:mm");
		mPullWebView.setLastUpdatedLabel(text);
	}

	/**
	 * Relabels the right text button "更多" and replaces its parent's listener with a one-item menu
	 * that hands the given URL to the system chooser as ACTION_VIEW. It then plays the push
	 * animation, which requires context to be an Activity. Visibility is not changed here.
	 */
	protected void shareBroswer(final String url) {
		{
			// 更多
			txtCloseButton.setText("更多");
			txtCloseButtonParent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String[] nameList = new String[] { "浏览器打开"};
					final CustomListDialog dialog = new CustomListDialog(context, nameList);
					dialog.setOnDialogItemClickListener(new OnDialogItemClickListener() {

						@Override
						public void onItemClick(View view, int position, long id) {
							switch (position) {
							case 0: {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(url);
								intent.setData(content_url);
								context.startActivity(Intent.createChooser(intent, "请选择浏览器打开"));
								AnimationUtil.pushActivityAnimation((Activity) context);
								break;
							}

							default:
								break;
							}
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});

		}
	}

	public class CommandHandleWebViewClient extends BaseWebViewClient {

		/**
		 * Stores into fields inherited from BaseWebViewClient after super(). Messages sent
		 * directly in this client go to this handler, while helpers of the enclosing page, such as
		 * logined or share, use the page's own handler.
		 */
		public CommandHandleWebViewClient(Context context, Handler handler) {
			super();
			this.handler = handler;
			this.context = context;
		}

		private String loadBridge() {
			// Reads the bridge script from raw resources on every call; onPageFinished calls it
			// once per finished page.
			return FileUtil.readFileInString(context.getResources().openRawResource(R.raw.bridge),"UTF-8");
		}

		/**
		 * Rejects a URL identical to one recorded less than 1000 ms ago; otherwise it records the
		 * URL with the current time and accepts it. The same command at t, t+400 ms and t+1200 ms
		 * gives true, false, true, because the rejected attempt is not recorded. With more than 20
		 * entries the oldest is dropped before adding, so the queue holds at most 21.
		 */
		private synchronized boolean validCMD(String url) {
			if(url.contains("doActivityVisitTime")){
			}
			for (CmdVo cmd : cmdQueue) {
				long intervalTime=1000;
				if (cmd.getCmd().equals(url)) {
					LogUtil.d("---url---- :"+url);
					LogUtil.d("cur time :"+System.currentTimeMillis());
					LogUtil.d("cmd time :"+cmd.getTime());
					LogUtil.d("cmd time :"+cmd.getTime());
					LogUtil.d("间隔时间 :"+(System.currentTimeMillis() - cmd.getTime()));
					if ((System.currentTimeMillis() - cmd.getTime()) < intervalTime) {
						return false;
					}
				}
			}

			if (cmdQueue.size() > 20) {
				cmdQueue.remove(0);
			}
			cmdQueue.add(new CmdVo(url, System.currentTimeMillis()));
			return true;

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Always returns true, so the WebView never navigates on its own here; loads that
			// should happen go through WebUtil.load or the handler. The checks run in this order:
			// foreign-host http(s) links, eycs commands from a foreign-host page, repeats filtered
			// by validCMD, then eycs commands, /go? paths, tel: links, /signin and any other URL.
			super.shouldOverrideUrlLoading(view, url);
			if (Config.IS_DEBUG) {
				Log.i("WebPage", "-----------------------------------开始-------------------------------------");
				Log.i("WebPage", "新地址：" + URLDecoder.decode(url));
				Log.i("WebPage", "地址GetURL：" + view.getUrl());
				Log.i("WebPage", "原来地址Original：" + view.getOriginalUrl());
				Log.i("WebPage", "-----------------------------------结束-------------------------------------");
			}
			// Only hosts are compared, via UrlUtil.getHost; a link to another host is loaded
			// directly in this WebView and skips command parsing and the repeat filter.
			if (url.startsWith("http") || url.startsWith("https")) {
				String baseurl = UrlUtil.getHost(Config.getUrlHost());
				String inputurl = UrlUtil.getHost(url);
				if (!baseurl.equals(inputurl)) {
					WebUtil.load(webView, url);
					LogUtil.d("WebPage 新地址："+url);
					return true;
				}
			}
			// 其他站点的页面发来的命令不执行
			String pageUrl = view.getUrl();
			// A page with no URL yet, or with a non-http URL, passes this check.
			if (url.startsWith("eycs") && pageUrl != null && pageUrl.startsWith("http")
					&& !UrlUtil.getHost(Config.getUrlHost()).equals(UrlUtil.getHost(pageUrl))) {
				return true;
			}

			// A rejected doActivityVisitTime repeat still sends empty code 212.
			if (!validCMD(url)) {
				LogUtil.i("命令校验失败："+url);
				if(url.contains("doActivityVisitTime")){
					handler.sendEmptyMessage(212);
				}
				return true;
			}

			// Commands are matched by substring, so order matters: uploadImage? and uploadFile are
			// tested before upload?, and backandreload? before reload. This chain and the one
			// after it are independent, so one URL can fire a branch in each. For example,
			// show_images? runs showImages here and code 20 below, and reloadPage matches reload
			// here as well as reloadPage below.
			if (url.startsWith("eycs")) {
				Log.i("eycs-url", "url:" + url);
				LogUtil.d("eycs command:");
				// 显示加载中界面
				if (url.contains("show_loading")) {
					handler.sendEmptyMessage(0);
					// 关闭加载界面
				} else if (url.contains("hide_loading")) {
					handler.sendEmptyMessage(1);
				} else if (url.contains("get_location")) {
					getLocation(view, url);
				} else if (url.contains("addScanBtn")) {
					addScanBtn(url);
					// Calls the page's cb function with no arguments once the button is set up.
					Map<String, String> tm = url2map(url);
					WebUtil.loadJs(getWebView(), tm.get("cb") + "()");
				}else if(url.contains("PORTRAIT?")){
					PORTRAIT(url);
				} else if(url.contains("LANDSCAPE?")){
					LANDSCAPE(url);
				}else if(url.contains("getLastHxmsg?")){
					getLastHxmsg(url);
				}else if (url.contains("logined?")) {
					logined(url);
				}else if(url.contains("logout?")){
					logout(url);
				}else if(url.contains("chatTo?")){
					chatTo(url);
				}else if(url.contains("doActivityVisitTime?")){
					doActivityVisitTime(url);
				}else if(url.contains("show_images?")){
					showImages(url);
				}else if(url.contains("share?")){
					share(url);
				} else if (url.contains("uploadImage?")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 211;
					handler.sendMessage(msg);
				} else if (url.contains("camera?")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 288;
					handler.sendMessage(msg);
				} else if (url.contains("version?")) {
					version(url);
				}else if (url.contains("backandreload?")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 210;
					handler.sendMessage(msg);
				}else if (url.contains("reload")) {
					handler.sendEmptyMessage(10);
				}else if (url.contains("hide_refresh")) {

				}else if (url.contains("set_custom_button")) {
					setCustomTextButton(view, url);
				}else if (url.contains("set_showalert")) {
					try {
						setCustomAlertDialog(view, url);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (url.contains("set_custom_province")) {
					setCustomProvince(view, url);
				} else if (url.contains("set_back_action")) {
					// The three back views are hidden first; setCustomBackButton then stores the
					// callback from the query.
					btnBack.setVisibility(View.GONE);
					txtBack.setVisibility(View.GONE);
					backBtn.setVisibility(View.GONE);
					setCustomBackButton(view, url);
				} else if (url.contains("set_title_selected")) {
					setTitleSelected(view, url);
				}else if (url.contains("app_page_back")) {
					setCustomPageBack(view, url);
				} else if (url.contains("hide_back_button")) {
					btnBack.setVisibility(View.GONE);
					txtBack.setVisibility(View.GONE);
					backBtn.setVisibility(View.GONE);
				} else if (url.contains("show_back_button")) {
					btnBack.setVisibility(View.VISIBLE);
					txtBack.setVisibility(View.VISIBLE);
					backBtn.setVisibility(View.VISIBLE);
					// setCustomBackButton only reads parameters when the URL contains
					// set_back_action, so for show_back_button alone method stays unchanged.
					setCustomBackButton(view, url);

				} else if (url.contains("set_datepicker")) {
					// Takes the text after the first '=' of the query, up to any next '=', and
					// URL-decodes it; e.g. "?d=2%3A3" sends "2:3" under code 19. Nothing is sent
					// when the value is empty or there is no query.
					String[] urlsplit = url.split("\\?");
					if (urlsplit.length > 1) {
						urlsplit = urlsplit[1].split("=");
						if (urlsplit.length > 1 && urlsplit[1].length() > 0) {
							Message msg = Message.obtain();
							msg.obj = URLDecoder.decode(urlsplit[1]);
							msg.what = 19;
							handler.sendMessage(msg);
						}
					}
				} else if (url.contains("uploadFile")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 43;
					handler.sendMessage(msg);
				} else if (url.contains("downloadFile")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 45;
					handler.sendMessage(msg);
				} else if (url.contains("upload?")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 3;
					handler.sendMessage(msg);
				} else if (url.contains("share_message")) {
					try {
						eyaorenshare(view, url);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (url.contains("invitation_message")) {
					try {
						invitationmessage(view, url);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if(url.contains("open_page")){
					// Everything after "open_page?" is used with its first "url=" removed, so any
					// further parameters stay in the page URL. A command without "open_page?"
					// fails on ss[1] and is only logged by the catch.
					String[] ss = url.split("open_page\\?");
					try {
						String pageURl = ss[1].replaceFirst("url=","");
						openPage(pageURl);
					}catch (Exception ex){
						ex.printStackTrace();
					}
				} else if(url.contains("open_track_map")){
					try {
						// Missing parameters go into the Bundle as null values under code 215.
						Map<String, String> params = url2map(url);
						Message msg = Message.obtain();
						msg.what = 215;
						Bundle bundle = new Bundle();
						bundle.putString("empId", params.get("empId"));
						bundle.putString("trackDate", params.get("trackDate"));
						bundle.putString("type", params.get("type"));
						msg.setData(bundle);
						handler.sendMessage(msg);
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
				// mess_status matches an empty branch, which stops the rest of this chain.
				if (url.contains("mess_status")) {

				} else if (url.contains("show_images")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 20;
					handler.sendMessage(msg);
				} else if (url.contains("show_visit")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 21;
					handler.sendMessage(msg);
				} else if (url.contains("show_contacts")) {
					Message msg = new Message();
					// Sends a fixed contacts path under code 7 and ignores the command's
					// parameters.
					msg.obj = "friend/phonecontacts";
					msg.what = 7;
					handler.sendMessage(msg);
				} else if (url.contains("update_contacts")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 30;
					handler.sendMessage(msg);
				} else if (url.contains("show_comment")) {
					// Parsed like set_datepicker, but the value is sent undecoded under code 35.
					String[] urlsplit = url.split("\\?");
					if (urlsplit.length > 1) {
						urlsplit = urlsplit[1].split("=");
						if (urlsplit.length > 1 && urlsplit[1].length() > 0) {
							Message msg = new Message();
							msg.obj = urlsplit[1];
							msg.what = 35;
							handler.sendMessage(msg);
						}
					}
				} else if (url.contains("show_writecommment")) {

					// The whole decoded command URL, not a page path, goes out under code 7.
					Message msg = new Message();
					msg.obj = URLDecoder.decode(url);
					msg.what = 7;
					handler.sendMessage(msg);
				} else if (url.contains("sent_msg")) {

					Message msg = new Message();
					msg.obj = URLDecoder.decode(url);
					msg.what = 31;
					handler.sendMessage(msg);
				} else if (url.contains("setTitle")) {

					setTitle(url);

				} else if (url.contains("searchBar")) {
					Message msg = new Message();
					msg.obj = url;
					msg.what = 10002;
					handler.sendMessage(msg);
				} else if (url.contains("reloadPullPage")) {
					LogUtil.d("reloadPullPage h5主动刷新页面");
					// Goes through the pull-to-refresh widget, unlike reloadPage below, which
					// reloads the WebView directly.
					mPullWebView.doPullRefreshing(true, 100);
				} else if (url.contains("reloadPage")) {
					LogUtil.d("reloadPage h5主动刷新页面");
					try {
						// The 100 ms wait happens on the thread running this callback, before
						// reload.
						Thread.sleep(100);
						reload();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (url.contains("triggerBack")) {
					LogUtil.d("triggerBack h5主动返回");
					Message msg = new Message();
					msg.obj = url;
					msg.what = 214;
					handler.sendMessage(msg);
				}
			} else if (url.contains("/go?")) {
				// For "…/go?back" the command is "back" and code 4 is sent. Matching is by prefix,
				// so any command starting with a known word counts as that word. destroy stops
				// loading before sending code 6.
				String command = url.substring(url.indexOf("/go?") + 4);
				// 执行指定命令
				LogUtil.d("Go command:" + command);
				if (command.startsWith("signed")) {
					handler.sendEmptyMessage(5);
				} else if (command.startsWith("back")) {
					handler.sendEmptyMessage(4);
				} else if (command.startsWith("destroy")) {
					view.stopLoading();
					handler.sendEmptyMessage(6);

				} else if (command.startsWith("home")) {
					handler.sendEmptyMessage(15);
				} else {
					LogUtil.e("Invalid go command");
				}
			} else if (url.startsWith("tel:")) {
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse(url));
				context.startActivity(phoneIntent);
			} else if (url.contains("/signin")) {
				Message msg = Message.obtain();
				msg.what = 14;
				handler.sendMessage(msg);
			} else {
				// Any other URL is handed to the handler under code 7 to open. With
				// _notopennew=true it is dropped instead, because true is still returned.
				if (!checkIsNotOpenNew(url)) {
					Log.i("MainActivity", "页面重新加载！！！！" + url);
					Message msg = Message.obtain();
					msg.obj = url;
					msg.what = 7;
					handler.sendMessage(msg);
				}

			}
			return true;
		}

		/**
		 * Decodes the whole URL, then takes everything after "?msg=" to the end, including any
		 * later '&' parameters, and sends it under code 22; invitationmessage below does the same
		 * with code 26.
		 */
		private void eyaorenshare(WebView view, String url) throws UnsupportedEncodingException {
			Message msg = new Message();
			String decodedUrl = URLDecoder.decode(url, "utf8");
			if (decodedUrl.indexOf("share_message") > 0) {
				String sharemessage = decodedUrl.substring(decodedUrl.indexOf("?msg=") + 5, decodedUrl.length());
				if (sharemessage != "") {
					msg.obj = sharemessage;
				}
			}
			msg.what = 22;
			handler.sendMessage(msg);
		}

		private void invitationmessage(WebView view, String url) throws UnsupportedEncodingException {
			Message msg = new Message();
			String decodedUrl = URLDecoder.decode(url, "utf8");
			if (decodedUrl.indexOf("invitation_message") > 0) {
				String sharemessage = decodedUrl.substring(decodedUrl.indexOf("?msg=") + 5, decodedUrl.length());
				if (sharemessage != "") {
					msg.obj = sharemessage;
				}
			}
			msg.what = 26;
			handler.sendMessage(msg);
		}

		private void getLocation(WebView view, String url) {
		}

		/**
		 * Only a first parameter starting with "t=" is read. For example, "app_page_back?t=1&x=2"
		 * sends "1" under code 25, and other shapes send code 25 with a null object.
		 */
		private void setCustomPageBack(WebView view, String Url) {
			String parameter = "";
			if (Url.indexOf("app_page_back") > 0) {
				String[] urlSplit = Url.split("\\?");
				if (urlSplit.length > 1) {
					parameter = urlSplit[1];
				} else {
					parameter = "";
				}
			}
			Message msg = new Message();
			if (parameter != "") {
				String[] params = parameter.split("&");
				String isreload = "";
				if (params.length > 0) {
					if (params[0].startsWith("t=")) {
						isreload = params[0].split("=")[1];
					} else {
						isreload = "";
					}
				}
				if (isreload != "") {
					msg.obj = isreload;
				}
			}
			msg.what = 25;
			handler.sendMessage(msg);
		}

		private void setCustomProvince(WebView view, String Url) {
		}

		/**
		 * Parameters are read by position, not by name: title, content, type and cb must come
		 * first to fourth. split with limit -1 keeps an empty value, so "title=" gives "". Type 1
		 * shows a success dialog; any other number shows a confirm dialog whose confirm button
		 * runs method + "()", reading method at click time, so a later command that rewrites
		 * method changes what runs.
		 */
		private void setCustomAlertDialog(final WebView view, String Url) throws UnsupportedEncodingException {
			String parameter = "";
			if (Url.indexOf("set_showalert") > 0) {
				String[] urlSplit = Url.split("\\?");
				if (urlSplit.length > 1) {
					parameter = urlSplit[1];
				} else {
					parameter = "";
				}
			}
			if (parameter != "") {
				String[] params = parameter.split("&");
				String alerttitle = "";
				if (params.length > 0) {
					if (params[0].startsWith("title=")) {
						alerttitle = params[0].split("=", -1)[1];
					} else {
						alerttitle = "";
					}
				}
				String alertmessage = "";
				if (params.length > 1) {
					if (params[1].startsWith("content=")) {
						alertmessage = params[1].split("=", -1)[1];
					} else {
						alertmessage = "";
					}
				}
				// A missing or unprefixed type gives 0; a non-integer value makes parseInt throw
				// NumberFormatException, which this method does not catch.
				int alerttype = Integer.parseInt((params.length > 2 ? (params[2].startsWith("type=") ? params[2].split("=")[1] : "0")
						: "0"));
				// cb is taken only from the fourth parameter and decoded with the platform-default
				// URLDecoder.
				method = params.length > 3 ? URLDecoder.decode(params[3].startsWith("cb=") ? params[3].split("=")[1] : "") : "";
				alerttitle = URLDecoder.decode(alerttitle, "utf-8");
				alertmessage = URLDecoder.decode(alertmessage, "utf-8");

				if (alerttype == 1) {
					SweetAlertDialog alert = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE).setTitleText(alertmessage);
					alert.show();
				} else {
					SweetAlertDialog tempAlert = new SweetAlertDialog(context, 3).setTitleText(alertmessage)
							.setCancelText("取消");
					tempAlert.setConfirmText("确定").showCancelButton(true).setCancelClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
						}
					}).setConfirmClickListener(new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							WebUtil.loadJs(view, method + "()");
							sDialog.dismiss();
						}
					}).show();
				}

			}
		}

		/**
		 * Reads cb= only from the first parameter. For example, "set_back_action?cb=goBack" stores
		 * "javascript:eval('goBack();');", and a missing cb stores "javascript:void(0);".
		 */
		private void setCustomBackButton(WebView view, String Url) {
			String parameter = "";
			if (Url.indexOf("set_back_action") > 0) {
				String[] urlSplit = Url.split("\\?");
				if (urlSplit.length > 1) {
					parameter = urlSplit[1];
				} else {
					parameter = "";
				}
			}
			if (parameter != "") {
				String[] params = parameter.split("&");
				method = (params.length > 0 ? (params[0].startsWith("cb=") ? params[0].split("=")[1] : "") : "");
				method = method == "" ? "javascript:void(0);" : "javascript:eval('" + method + "();');";
			}
		}

		/**
		 * Appends "▼" to the title only if it is not already there, so repeated commands don't
		 * stack arrows, then stores cb in the same form as setCustomBackButton.
		 */
		private void setTitleSelected(WebView view, String Url) {
			String parameter = "";
			if (Url.indexOf("set_title_selected") > 0) {
				String[] urlSplit = Url.split("\\?");
				if (urlSplit.length > 1) {
					parameter = urlSplit[1];
				} else {
					parameter = "";
				}
			}
			if (parameter != "") {
				String title = titleView.getText().toString();
				if (!title.endsWith("▼") && !title.endsWith("▼")) {
					titleView.setText(titleView.getText() + "▼");
				}

				String[] params = parameter.split("&");
				method = (params.length > 0 ? (params[0].startsWith("cb=") ? params[0].split("=")[1] : "") : "");
				method = method == "" ? "javascript:void(0);" : "javascript:eval('" + method + "();');";
			}
		}

		private void setCustomTextButton(WebView view, String Url) {
			try {
				// The whole URL is decoded before splitting, so an encoded '&' or '=' inside a
				// value becomes a separator.
				Url = URLDecoder.decode(Url, "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (Config.IS_DEBUG) {
				Log.i("WebPage setCustomTextButton", "新地址：" + BasePage.this.url);
			}
			String parameter = "";
			if (Url.indexOf("set_custom_button") > 0) {
				String[] urlSplit = Url.split("\\?");
				if (urlSplit.length > 1) {
					parameter = urlSplit[1];
				} else {
					parameter = "";
				}
			}
			if (parameter != "") {
				// Expects t= first and cb= second. For example,
				// "set_custom_button?t=save&cb=onSave" shows "保存" and stores
				// "javascript:eval('onSave();');".
				String[] params = parameter.split("&");
				String type = "";
				if (params.length > 0) {
					if (params[0].startsWith("t=")) {
						type = params[0].split("=")[1];
					} else {
						type = "";
					}
				}

				method = (params.length > 1 ? URLDecoder.decode((params[1].startsWith("cb=") ? params[1].split("=")[1] : "")) : "");
				if (type != "") {
					rlbtn.setVisibility(View.VISIBLE);
					txtCloseButton.setVisibility(View.VISIBLE);
					// The label starts as the raw type and is replaced for known keywords, matched
					// case-insensitively except "发起聊天" and "upload". setting, share and 发起聊天 hide
					// the text and show an image button, and unknown types stay as given.
					txtCloseButton.setText(type);
					// right title
					if (type.toLowerCase().equals("add")) {
						txtCloseButton.setText("添加");
					} else if (type.toLowerCase().equals("edit")) {
						txtCloseButton.setText("编辑");
					} else if (type.toLowerCase().equals("search")) {
						txtCloseButton.setText("查找");
					} else if (type.toLowerCase().equals("stop")) {
						txtCloseButton.setText("关闭");
					} else if (type.toLowerCase().equals("refresh")) {
						txtCloseButton.setText("刷新");
					} else if (type.toLowerCase().equals("list")) {
						txtCloseButton.setText("列表");
					} else if (type.toLowerCase().equals("filter")) {
						txtCloseButton.setText("筛选");
					} else if (type.toLowerCase().equals("more")) {
						txtCloseButton.setText("更多");
					} else if (type.toLowerCase().equals("save")) {
						txtCloseButton.setText("保存");
					} else if (type.toLowerCase().equals("submit")) {
						txtCloseButton.setText("发布");
					} else if (type.toLowerCase().equals("update")) {
						txtCloseButton.setText("更新");
					} else if (type.toLowerCase().equals("send")) {
						txtCloseButton.setText("发送");
					} else if (type.toLowerCase().equals("setting")) {
						txtCloseButton.setVisibility(View.GONE);
						rightimageBtn.setVisibility(View.VISIBLE);
						rightimageBtn.setImageResource(R.drawable.setting);
					} else if (type.toLowerCase().equals("share")) {
						txtCloseButton.setVisibility(View.GONE);
						rightimageBtn.setVisibility(View.VISIBLE);
						rightimageBtn.setImageResource(R.drawable.more);
					} else if (type.equals("发起聊天")) {
						txtCloseButton.setText(type);
						txtCloseButton.setVisibility(View.GONE);
						rightimageBtn.setVisibility(View.VISIBLE);
						rightimageBtn.setImageResource(R.drawable.map_icon_add);
					} else if (type.equals("upload")) {
						txtCloseButton.setText("上传");
					} else
						txtCloseButton.setText(type);
					btnClose.setVisibility(View.GONE);
				}
				// Wrapping runs whenever a query is present, even when no type was given.
				method = method == "" ? "javascript:void(0);" : "javascript:eval('" + method + "();');";
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.d("页面结束了");
			// Injects the bridge script on every finished page. It then marks the page loaded so
			// viewDidLoad switches to reload, ends any pull-refresh and sends code 1 only while a
			// loading dialog is showing.
			String script=loadBridge();
			WebUtil.loadJs(view, script);
			isLoaded = true;
			super.onPageFinished(view, url);
			mPullWebView.onPullDownRefreshComplete();
			setLastUpdateTime();
			if (LoadingDialog.isDialogShowing()) {
				handler.sendEmptyMessage(1);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("WebPage", "-----------------------------------onPageStarted-------------------------------------");
			Log.i("WebPage", "新地址：" + URLDecoder.decode(url));
			Log.i("WebPage", "地址GetURL：" + view.getUrl());
			Log.i("WebPage", "原来地址Original：" + view.getOriginalUrl());
			Log.i("WebPage", "-----------------------------------onPageStarted-------------------------------------");
			super.onPageStarted(webView, url, favicon);
            // A foreign-host page gets only the browser menu from shareBroswer and returns early,
            // skipping the page-specific button setup below.
            if (url.startsWith("http") || url.startsWith("https")) {
                String baseurl = UrlUtil.getHost(Config.getUrlHost());
                String inputurl = UrlUtil.getHost(url);
                if (!baseurl.equals(inputurl)) {
					LogUtil.d("WebPage 新地址："+url);
                    shareBroswer(url);
                    return;
                }
            }
			// On schedule pages the four menu entries call page functions by position, and the
			// image close button is hidden.
			if (url.contains("/activity/schedule")) {
				btnClose.setVisibility(View.GONE);
				txtCloseButton.setText("更多");
				txtCloseButton.setVisibility(View.VISIBLE);
				txtCloseButtonParent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						String[] nameList = new String[] { "我管理的", "拜访活动", "协访列表", "推广活动" };
						final CustomListDialog dialog = new CustomListDialog(context, nameList);
						dialog.setOnDialogItemClickListener(new OnDialogItemClickListener() {

							@Override
							public void onItemClick(View view, int position, long id) {
								switch (position) {

								case 0: {
									WebUtil.loadJs(webView, "managerSchedule()");
									break;
								}
								case 1: {
									WebUtil.loadJs(webView, "EY.H5.getActivityVisitTimeAndroid()");
									break;
								}
								case 2: {
									WebUtil.loadJs(webView, "helptime()");
									break;
								}
								case 3: {
									WebUtil.loadJs(webView, "promActivityFun()");
									break;
								}
								default:
									break;
								}
								dialog.cancel();
							}
						});
						dialog.show();
					}
				});
			} else if (url.contains("/news")) {
			} else if ("1".equals(UrlUtil.getUrlParam(url, "_m_btn_r_type"))) {
				// _m_btn_r_type=1 in the page URL makes the right text button show the decoded
				// _m_btn_r_name and run _m_btn_r_handler as JavaScript on click; the handler text
				// is used undecoded.
				final String _m_btn_r_name = UrlUtil.getUrlParam(url, "_m_btn_r_name");
				final String _m_btn_r_handler = UrlUtil.getUrlParam(url, "_m_btn_r_handler");
				try {
					txtCloseButton.setText(URLDecoder.decode(_m_btn_r_name, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				txtCloseButton.setVisibility(View.VISIBLE);
				txtCloseButtonParent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						WebUtil.loadJs(webView, _m_btn_r_handler);
					}
				});
			} else if (url.contains("/login/nologin") || url.contains("/login")) {
				// Any URL containing "/login" sends empty code 10001, including "/login/nologin".
				handler.sendEmptyMessage(10001);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the failed page with the bundled error_404.html asset, ends any
			// pull-refresh and shows the networkTimeout view.
			view.stopLoading();
			LogUtil.d("网络加载失败:" + failingUrl + ",errorCode:" + errorCode + ",description:" + description);
			webView.loadUrl("file:///android_asset/error_404.html");
			mPullWebView.onPullDownRefreshComplete();
			networkTimeout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedSslError(WebView view,
				 SslErrorHandler handler,
				 SslError error)
		{
			// Cancels the request after the superclass callback, so a page with a certificate
			// error is not loaded.
			super.onReceivedSslError(view, handler, error);
			handler.cancel();
		}
	}
}
