/*
 * A Serializable record of one request result: its URL, a time value and the result text, in a
 * form that ACache.put accepts. The serialVersionUID is fixed so that saved records stay readable
 * after compatible class changes.
 */
package com.android.core.lib.cache;

import java.io.Serializable;

/**
 * 一条缓存的请求结果
 */
public class CacheVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private long time;
    private String result;

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
