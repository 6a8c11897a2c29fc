/*
 * Request parameters that always carry the app token, device id and current timestamp, added in
 * the constructor. CacheAsyncHttpClient later strips these from its cache key. Integer, Long and
 * Double values are stored as strings.
 */
package com.ralrito.crm.http;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.util.SystemUtil;
import com.loopj.android.http.RequestParams;

public class CustomRequestParams extends RequestParams {

    public CustomRequestParams(){
        initParams();
    }

    public void initParams() {
        put("__token__", AppContext.getInstance().getToken());
        put("__deviceid__", SystemUtil.getDeviceId(AppContext.getInstance()));
        put("__timestamp__",String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void put(String key, Object value) {
        if(value instanceof Integer || value instanceof Long || value instanceof Double){
            super.put(key, String.valueOf(value));
        }else{
            super.put(key, value);
        }
    }

    @Override
    public String getParamString() {
        return super.getParamString();
    }
}
