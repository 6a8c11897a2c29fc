// Stand-in for the easemob demo's contact helper: the contacts fetched from the CRM server, kept in the app's local database (DbHelper).
package com.easemob.chatuidemo.utils;

import com.android.core.lib.util.SharedPreferenceUtil;
import com.easemob.chatuidemo.domain.User;
import com.loopj.android.http.RequestParams;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.entity.Contact;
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

    /** Fetches every page of the user's contacts and then replaces the local contacts with them. */
    public static void synchronContact() {
        loadPage(1, new ArrayList<Contact>());
    }

    private static void loadPage(final int page, final List<Contact> contacts) {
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
                        contacts.add(Contact.fromJson(list.getJSONObject(i)));
                    }
                    if (list.length() < PAGE_SIZE) {
                        DbHelper.deleteAllUser();
                        DbHelper.saveContacts(contacts);
                        SharedPreferenceUtil.setValue(AppContext.getInstance(), update_contact_time, System.currentTimeMillis());
                    } else {
                        loadPage(page + 1, contacts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    /** One page (from 1) of the local contacts whose nick contains the keyword. */
    public static Map<String, Object> findContactsByPage(int page, int size, String keyword) {
        List<Contact> found = DbHelper.findContactByName(keyword);
        int from = Math.min((page - 1) * size, found.size());
        int to = Math.min(from + size, found.size());
        List<User> list = new ArrayList<User>();
        for (Contact contact : found.subList(from, to)) {
            list.add(toUser(contact));
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("list", list);
        result.put("totalPage", Integer.valueOf((int) ((found.size() + (long) size - 1) / size)));
        return result;
    }

    /** The contact with this IM user name (or employee id); an unknown one is shown by its name. */
    public static User getUserInfo(String username) {
        Contact contact = username == null ? null : DbHelper.findContact(username);
        if (contact == null) {
            User user = new User(username);
            user.setNick(username);
            return user;
        }
        return toUser(contact);
    }

    private static User toUser(Contact contact) {
        User user = new User(contact.getHxUser());
        user.setEmpId(contact.getEmpId());
        user.setNick(contact.getNickName());
        user.setAvatar(contact.getAvatar());
        user.setOrgunitName(contact.getOrgUnitName());
        user.setPositionName(contact.getPositionName());
        user.setPositionId(contact.getPositionId());
        user.setOrgName(contact.getOrgName());
        return user;
    }
}
