package com.ralrito.crm.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.RequestParams;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步通讯录：从服务器逐页取回同事列表，存入本地数据库（供联系人搜索使用）
 */
public class SynchronContactService extends Service {

    private static final int PAGE_SIZE = 200;

    private boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            loadPage(1);
        }
        return START_NOT_STICKY;
    }

    private void loadPage(final int page) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        params.put("page", Integer.valueOf(page));
        params.put("size", Integer.valueOf(PAGE_SIZE));
        client.getCache(Config.getUrlHost() + "/api/user/contacts", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                boolean more = false;
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    if (json.getLong("code") == 200) {
                        JSONArray list = json.getJSONObject("data").getJSONArray("list");
                        List<Contact> contacts = new ArrayList<Contact>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            Contact contact = new Contact();
                            contact.setEmpId(obj.optString("EMPID"));
                            contact.setNickName(obj.optString("NICKNAME"));
                            contact.setOrgId(obj.optString("ORGID"));
                            contact.setOrgName(obj.optString("ORGNAME"));
                            contact.setOrgUnitId(obj.optString("ORGUNITID"));
                            contact.setOrgUnitName(obj.optString("ORGUNITNAME"));
                            contact.setPositionId(obj.optString("POSITIONID"));
                            contact.setPositionName(obj.optString("POSITIONNAME"));
                            contact.setAvatar(obj.optString("AVATAR"));
                            contacts.add(contact);
                        }
                        if (page == 1) {
                            DbHelper.deleteAllUser();
                        }
                        DbHelper.saveContacts(contacts);
                        more = list.length() == PAGE_SIZE;
                    }
                } catch (Exception e) {
                    LogUtil.e("同步通讯录异常：" + e.getMessage());
                }
                if (more) {
                    loadPage(page + 1);
                } else {
                    running = false;
                    stopSelf();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }
}
