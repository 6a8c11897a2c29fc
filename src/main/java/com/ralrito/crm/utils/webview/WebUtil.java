/*
 * Prepares WebViews for the app's pages. It tags the user agent with the app version and enables
 * JavaScript, storage and caching. Before each load it writes the session token as a cookie when
 * the URL's host falls under Config.domain. load is the entry point that syncs cookies first and
 * then navigates, and loadJs runs a script in the current page.
 */
package com.ralrito.crm.utils.webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.TLog;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.view.fileinput.ReWebChomeClient;

import java.util.Date;
import java.util.Locale;

public class WebUtil {
    /**
     * Only read for logging in synCookies.
     */
    public static long valid_time = 0;

    /**
     * Returns the package versionName, or "unknow" when the package lookup fails.
     */
    public static String getVersion(Context context) {
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "unknow";
        }
        return version;
    }

    /**
     * Both overloads keep the existing agent string and append a marker ending in the version plus
     * v/, e.g. 2.1v/, then apply the shared settings.
     */
    public static WebView getConfigWebView(View view, Context context, int viewId) {
        WebView myWebView = (WebView) view.findViewById(viewId);
        String oldAgent = myWebView.getSettings().getUserAgentString();
        String appversion = getVersion(context);
        myWebView.getSettings().setUserAgentString(oldAgent + ";eyaoapp-android-" + appversion + "v/");
        initWebViewSettings(myWebView);
        return myWebView;
    }

    public static WebView getConfigWebView(WebView myWebView, Context context) {
        String oldAgent = myWebView.getSettings().getUserAgentString();
        String appversion = getVersion(context);
        myWebView.getSettings().setUserAgentString(oldAgent + ";eyaoapp-android-" + appversion + "v/");
        initWebViewSettings(myWebView);
        return myWebView;
    }

    private static void initWebViewSettings(WebView myWebView) {
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAppCacheEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setDatabaseEnabled(true);
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
    }

    /**
     * Host matching is case-insensitive and strips a leading dot: domain .b.c matches b.c and
     * a.b.c but not ab.c. A URL without a host, or an empty domain, never matches.
     */
    private static boolean isCookieDomainHost(String url) {
        String host = Uri.parse(url).getHost();
        String domain = String.valueOf(Config.domain).toLowerCase(Locale.US);
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        return domain.length() > 0 && (host.equals(domain) || host.endsWith("." + domain));
    }

    public static void synCookies(WebView myWebView, String url) {
        try {
            // Cookies carrying the token are written only for hosts under the configured domain.
            if (!isCookieDomainHost(url)) {
                return;
            }
            Context context = myWebView.getContext();

            LogUtil.d("sharedPreferences valid_time :" + valid_time);
            LogUtil.d("sharedPreferences new Date().getTime() :" + new Date().getTime());

            String token = AppContext.getInstance().getToken();

            // the token itself is never written to the log
            LogUtil.d("sharedPreferences token present :" + (token != null));

            // createInstance must run before CookieSyncManager.getInstance below, which otherwise
            // throws IllegalStateException.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String oldCookie = cookieManager.getCookie(url);

            // The token cookie is scoped to Config.domain and the root path, so every page under
            // that domain receives it.
            String cookie = "HOW_TO_NEXT_TOKEN=" + token + ";domain=" + Config.domain + ";path=/";

            TLog.i("old cookie present:" + (oldCookie != null) + "  new cookie domain:" + Config.domain);

            cookieManager.setCookie(url, cookie);
            CookieSyncManager.getInstance().sync();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e("同步cookie异常：" + ex.getMessage());
        }
    }

    /**
     * Prefixing javascript: makes loadUrl evaluate callJs in the page currently shown.
     */
    public static void loadJs(WebView webView, String callJs) {
        LogUtil.i("js_call:" + callJs);
        webView.loadUrl("javascript:" + callJs);
    }

    public static void load(WebView webView, String url) {
        LogUtil.i("url_call:" + url);
        // Cookies are set before loadUrl so the first request already carries the token.
        synCookies(webView, url);
        webView.loadUrl(url);
    }

    /**
     * Anonymous subclass with no overrides, giving ReWebChomeClient's default behaviour.
     */
    public static ReWebChomeClient getDefaultChromeClient() {
        return new ReWebChomeClient() {
        };
    }
}
