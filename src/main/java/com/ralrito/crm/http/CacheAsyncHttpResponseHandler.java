/*
 * Handles responses for CacheAsyncHttpClient. It reads the JSON "code" of each reply: 200 stores
 * the body in the cache on a background thread, -9999 signals an expired session, and some other
 * codes show a network toast. Every path except -9999 and unparsable bodies then reaches
 * onCustomSuccess, which subclasses override to consume the data. On transport failure it replays
 * the cached entry that the client set before the request, if any.
 */
package com.ralrito.crm.http;

import android.app.Activity;

import com.android.core.lib.cache.ACache;
import com.android.core.lib.cache.CacheVo;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.util.ActivityManager;
import com.ralrito.crm.util.LogUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class CacheAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    /**
     * Cache key set by the client; responses are stored under it.
     */
    private String cacheUrl;
    /**
     * Stored entries expire after 3600 × 24 × 7 = 604800 seconds.
     */
    private int cacheTime = 3600*24*7; //缓存时间有效期   7天
    /**
     * Entry found at request time; it may be stale and is used only as a failure fallback.
     */
    private CacheVo cacheVo;

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            String result = new String(response);
            LogUtil.d("http result ："+result);
            JSONObject jsonObject = new JSONObject(result);
            // A body that is not JSON, or has no "code", throws and is caught below, so
            // onCustomSuccess is not called.
            long code = jsonObject.getLong("code");
            if(code == 200L){
                LogUtil.d("http success");
                saveRequestRecord(response);
            }else{
                if(code == -9998L){
                    ToastUtil.singleToast(R.string.network_message);
                }else if(code == -9999L){
                    Activity activity = ActivityManager.getInstance().getCurrentActivity();
                    LogUtil.d("请求失败："+activity);
                    if(activity instanceof IBaseActivity){
                        // The session-expired message is sent only when the current activity is an
                        // IBaseActivity; in every case the method returns without passing data on.
                        IBaseActivity.getGlobalHandler().sendEmptyMessage(IBaseActivity.MESSAGE_SESSION_EXPIRED);
                    }
                    return;
                }else if(code == -100000L){
                    ToastUtil.singleToast(R.string.network_message);
                }
            }
            onCustomSuccess(statusCode,headers,response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存请求结果，以请求地址（含参数）为键
     *
     * @param response 返回数据
     */
    private void saveRequestRecord(final byte[] response) {
        try {
            // The cache write runs on a new thread so it does not block the callback.
            // getCacheUrl() is read when the thread runs.
            new Thread() {
                @Override
                public void run() {
                    LogUtil.d("db cache url : " + getCacheUrl());
                    CacheVo cacheVo = new CacheVo();
                    cacheVo.setUrl(getCacheUrl());
                    cacheVo.setTime(System.currentTimeMillis());
                    cacheVo.setResult(new String(response));
                    ACache.get(AppContext.getInstance()).put(getCacheUrl(),cacheVo,cacheTime);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base version only parses the body and logs it; subclasses override it to use the data.
     */
    public void onCustomSuccess(int statusCode, Header[] headers, byte[] response){
        try {
            String result = new String(response);
            LogUtil.d("http result ："+result);
            JSONObject jsonObject = new JSONObject(result);
            jsonObject.getLong("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //容许子类实现细节
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
        LogUtil.d("http exception :"+e);
        CacheVo cacheVo = getCacheVo();
        // A cached body takes precedence over the error body, so callers get the last good data
        // when a request fails.
        if(cacheVo != null){
            onCustomSuccess(statusCode,headers,cacheVo.getResult().getBytes());
        }else{
            onCustomSuccess(statusCode,headers,response);
        }
        ToastUtil.singleToast(R.string.network_message);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        LogUtil.d("http onFinish");
    }

    public String getCacheUrl() {
        return cacheUrl;
    }

    public void setCacheUrl(String cacheUrl) {
        this.cacheUrl = cacheUrl;
    }

    public CacheVo getCacheVo() {
        return cacheVo;
    }

    public void setCacheVo(CacheVo cacheVo) {
        this.cacheVo = cacheVo;
    }
}
