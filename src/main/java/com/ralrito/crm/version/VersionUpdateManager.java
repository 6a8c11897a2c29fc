/*
 * Asks the server for the latest release and compares its version code with the installed package.
 * The request is sent without cache. When the response reports success, its data decides between a
 * download dialog and an up-to-date toast; any other code shows the server's message. Tapping
 * download hands the URL to whatever app handles ACTION_VIEW.
 */
package com.ralrito.crm.version;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.core.lib.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 版本检测：向服务器查询最新版本，有新版本时提示下载
 */
public class VersionUpdateManager {

    /**
     * Used for the package lookup, the toasts and the dialog, so it must be an activity context
     * for AlertDialog to show.
     */
    private Context mContext;

    public VersionUpdateManager(Context context) {
        this.mContext = context;
    }

    public void checkUpdate() {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        client.getCache(Config.getUrlHost() + "/api/version/latest", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    // The code field in the JSON body decides success, not the HTTP status; a
                    // missing field makes getLong throw, which lands in the catch.
                    if (json.getLong("code") == 200) {
                        JSONObject data = json.getJSONObject("data");
                        // optInt gives 0 when VERSIONCODE is absent, so a missing value takes the
                        // up-to-date branch for any installed code of 0 or more.
                        int latestCode = data.optInt("VERSIONCODE");
                        int currentCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                        // For example, server 12 and installed 11 show the dialog; 11 and 11 show
                        // the toast.
                        if (latestCode > currentCode) {
                            showUpdateDialog(data.optString("VERSIONNAME"), data.optString("NOTE"), data.optString("DOWNLOADURL"));
                        } else {
                            ToastUtil.showToast(mContext, "已是最新版本");
                        }
                    } else {
                        ToastUtil.showToast(mContext, json.optString("message"));
                    }
                } catch (Exception e) {
                    // Malformed JSON or a failed package lookup is only logged, and the user sees
                    // nothing.
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    private void showUpdateDialog(String versionName, String note, final String downloadUrl) {
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本")
                .setMessage("最新版本：" + versionName + "\n" + note + "\n是否下载更新？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Handing the link to another app means this class neither downloads nor
                        // installs anything itself.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
