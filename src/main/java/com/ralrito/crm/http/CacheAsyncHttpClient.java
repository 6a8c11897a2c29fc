/*
 * Extends the async HTTP client with GET and POST calls that sign the request and may answer from
 * a local cache instead of the network. Both calls build the full URL, add a "__sign__" parameter
 * and derive a cache key through getCacheUrl. They hand that key and any cached entry to the
 * CacheAsyncHttpResponseHandler before deciding anything, so the handler can store a fresh
 * response under the same key or fall back to the entry on failure. A cached entry is served when
 * there is no network or when it is younger than the freshness window; otherwise the real request
 * is sent.
 */
package com.ralrito.crm.http;

import com.android.core.lib.cache.ACache;
import com.android.core.lib.cache.CacheVo;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.SystemUtil;
import com.ralrito.crm.util.UrlUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class CacheAsyncHttpClient extends AsyncHttpClient {

    /**
     * 带缓存的GET请求
     * @param url
     * @param params
     * @param cacheSeconds 缓存时间
     * @param responseHandler
     */
    public void getCache(String url,RequestParams params,CacheAsyncHttpResponseHandler responseHandler,Long cacheSeconds) {
        // The cast requires params to be a CustomRequestParams; any other RequestParams throws
        // ClassCastException.
        String requestUrl =  url+"?"+((CustomRequestParams)params).getParamString();
        // The sign is computed from the URL before "__sign__" is added, so the signature does not
        // cover itself.
        String sign  = UrlUtil.getApiSign(UrlUtil.url2map(requestUrl));
        params.put("__sign__", sign);
        if(cacheSeconds == null){
            // A null window defaults to 120 seconds, checked below as 120 × 1000 = 120000 ms.
            cacheSeconds = 120L;
        }
        try {
            String cachedURL = URLDecoder.decode(getCacheUrl(requestUrl),"utf-8");
            LogUtil.d("cachedURL :"+cachedURL);
            cachedURL = URLDecoder.decode(cachedURL,"utf-8");
            // The key and entry are set on the handler before any early return, so both the cache
            // path and the network path see them.
            responseHandler.setCacheUrl(cachedURL);
            CacheVo cacheVo = (CacheVo) ACache.get(AppContext.getInstance()).getAsObject(cachedURL);
            responseHandler.setCacheVo(cacheVo);
            if (cacheVo != null) {
                LogUtil.d("cache ："+cacheVo.getResult());
                //无网络时直接使用缓存
                if(!SystemUtil.isNetworkAvailable(AppContext.getInstance())){
                    ToastUtil.singleToast(R.string.network_message);
                    responseHandler.onCustomSuccess(0,null,cacheVo.getResult().getBytes());
                    return;
                }
                // Example: with the default window, an entry saved 90000 ms ago is served, while
                // one saved 150000 ms ago falls through to the network.
                if((System.currentTimeMillis() - cacheVo.getTime()) < cacheSeconds*1000){//默认120秒
                    responseHandler.onCustomSuccess(0,null,cacheVo.getResult().getBytes());
                    return;
                }else{
                    LogUtil.d("cache time ："+cacheSeconds);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // On an encoding error the cache lookup is skipped and the request still goes to the
            // network.
            e.printStackTrace();
        }
        LogUtil.d("http execute ： "+url);
        super.get(url,params,responseHandler);
    }

    /**
     * Follows the same sign, cache-lookup and fallback steps as getCache, but sends a POST when
     * the cache is not used.
     */
    public void postCache(String url,RequestParams params,CacheAsyncHttpResponseHandler responseHandler,Long cacheSeconds) {
        String requestUrl =  url+"?"+((CustomRequestParams)params).getParamString();
        LogUtil.d("http post :"+url);
        String sign  = UrlUtil.getApiSign(UrlUtil.url2map(requestUrl));
        params.put("__sign__", sign);
        if(cacheSeconds == null){
            cacheSeconds = 120L;
        }
        try {
            String cachedURL = URLDecoder.decode(getCacheUrl(requestUrl),"utf-8");
            LogUtil.d("cachedURL :"+cachedURL);
            responseHandler.setCacheUrl(cachedURL);
            CacheVo cacheVo = (CacheVo) ACache.get(AppContext.getInstance()).getAsObject(cachedURL);
            responseHandler.setCacheVo(cacheVo);
            if (cacheVo != null) {
                LogUtil.d("cache ："+cacheVo.getResult());
                //无网络时直接使用缓存
                if(!SystemUtil.isNetworkAvailable(AppContext.getInstance())){
                    ToastUtil.singleToast(R.string.network_message);
                    responseHandler.onCustomSuccess(0,null,cacheVo.getResult().getBytes());
                    return;
                }
                if((System.currentTimeMillis() - cacheVo.getTime()) < cacheSeconds*1000){//默认120秒
                    responseHandler.onCustomSuccess(0,null,cacheVo.getResult().getBytes());
                    return;
                }else{
                    LogUtil.d("cache time ："+cacheSeconds);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogUtil.d("http execute ： "+url);
        super.post(url,params,responseHandler);
    }
    /**
     * Builds the cache key from the request URL. It removes the per-request token, device id,
     * timestamp and sign, so repeated calls with the same business parameters map to one key. It
     * adds the current user's employee and tenant ids, so different users do not share entries.
     */
    public String getCacheUrl(String requestUrl){
        Map<String,String> map = UrlUtil.url2map(requestUrl);
        map.remove("__sign__");
        map.remove("__token__");
        map.remove("__deviceid__");
        map.remove("__timestamp__");
        User user = AppContext.getInstance().getCurrentUser();
        if(user != null){
            map.put("__empId",user.getEmpId());
            map.put("__tenantId",user.getTenantId());
        }
        // Keeps everything before the "?" and appends each remaining pair as "&key=value". The key
        // therefore has the form "base?&a=1&__empId=…", and its pair order follows the map's
        // iteration order.
        String cacheUrl = requestUrl.split("\\?")[0] +"?";
        for(String key:map.keySet()){
            cacheUrl += "&"+key+"="+map.get(key);
        }
        return cacheUrl;
    }
}
