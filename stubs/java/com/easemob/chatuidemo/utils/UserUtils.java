// Stand-in for the easemob demo's contact helper: the contacts fetched from the CRM server, kept in memory.
package com.easemob.chatuidemo.utils;

import com.android.core.lib.util.SharedPreferenceUtil;
import com.easemob.chatuidemo.domain.User;
import com.loopj.android.http.RequestParams;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserUtils {
    /** Preference key of the time the contacts were last synchronised (0: never). */
    public static final String update_contact_time = "update_contact_time";

    private static final int PAGE_SIZE = 200;

    private static List<User> contacts = new ArrayList<User>();

    /** Fetches every page of the user's contacts and then replaces the local contacts with them. */
    public static void synchronContact() {
        loadPage(1, new ArrayList<User>());
    }

    private static void loadPage(final int page, final List<User> users) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        params.put("page", Integer.valueOf(page));
        params.put("size", Integer.valueOf(PAGE_SIZE));
        client.getCache(Config.getUrlHost() + "/api/user/contacts", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    if (json.getLong("code") != 200) {
                        return;
                    }
                    JSONArray list = json.getJSONObject("data").getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        User user = new User(item.optString("HXUSER"));
                        user.setEmpId(item.optString("EMPID"));
                        user.setNick(item.optString("NICKNAME"));
                        user.setAvatar(item.optString("AVATAR"));
                        user.setOrgunitName(item.optString("ORGUNITNAME"));
                        user.setPositionName(item.optString("POSITIONNAME"));
                        user.setPositionId(item.optString("POSITIONID"));
                        user.setOrgName(item.optString("ORGNAME"));
                        users.add(user);
                    }
                    if (list.length() < PAGE_SIZE) {
                        saveContacts(users);
                    } else {
                        loadPage(page + 1, users);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    private static void saveContacts(List<User> users) {
        synchronized (UserUtils.class) {
            contacts = users;
        }
        SharedPreferenceUtil.setValue(AppContext.getInstance(), update_contact_time, System.currentTimeMillis());
    }

    /** One page (from 1) of the contacts whose nick or user name contains the keyword. */
    public static synchronized Map<String, Object> findContactsByPage(int page, int size, String keyword) {
        List<User> found = new ArrayList<User>();
        for (User user : contacts) {
            if (keyword == null || keyword.length() == 0
                    || (user.getNick() != null && user.getNick().contains(keyword))
                    || (user.getUsername() != null && user.getUsername().contains(keyword))) {
                found.add(user);
            }
        }
        int from = Math.min((page - 1) * size, found.size());
        int to = Math.min(from + size, found.size());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("list", new ArrayList<User>(found.subList(from, to)));
        result.put("totalPage", Integer.valueOf((int) ((found.size() + (long) size - 1) / size)));
        return result;
    }

    /** The contact with this IM user name (or employee id); an unknown one is shown by its name. */
    public static synchronized User getUserInfo(String username) {
        for (User user : contacts) {
            if (username != null && (username.equals(user.getUsername()) || username.equals(user.getEmpId()))) {
                return user;
            }
        }
        User user = new User(username);
        user.setNick(username);
        return user;
    }
}
