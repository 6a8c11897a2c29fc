/*
 * Lists the companies (tenants) available to the current user and marks the one they are in.
 * load() posts to the tenant list endpoint, appends one Tenant per returned entry into dataList,
 * and refreshes the adapter on the UI thread. Tapping a row calls changeTenant, which posts the
 * chosen tenant id. On code 200 it builds a new User from the response, replaces the session,
 * resets the stored contact update time and starts a contact sync, then restarts at the welcome
 * route. dataList is shared between the adapter and load() and must exist before either uses it.
 */
package com.ralrito.crm.fragment.main.me.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.SharedPreferenceUtil;
import com.android.core.lib.util.ToastUtil;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Tenant;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.view.ViewHolder;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/fragment/switchCompany")
public class SwitchCompanyFragment extends BaseFragment {

    ListView listView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.layout_me_switch_company, null);
        return attachToSwipeBack(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("切换公司");

        listView = (ListView) this.getView().findViewById(R.id.listview);

        // Created before the adapter is given it and before load() runs. load() appends into this
        // same instance, so the adapter sees the new rows once notified.
        dataList = new ArrayList<>();

        // Captured once, so every row is compared against the tenant id held at the moment the
        // screen is set up.
        final User user = AppContext.getInstance().getCurrentUser();

        listView.setAdapter(new CommonAdapter<Tenant>(getActivity(), dataList) {
            @Override
            public int getLayoutId(Tenant item) {
                return R.layout.list_item_arrow;
            }

            @Override
            public void convert(ViewHolder helper, Tenant item) {
                try {
                    helper.setText(R.id.title, item.getTenantName());
                    // The arrow is shown only on the row whose tenant id equals the user's. For
                    // example, with current tenant "7", row "7" is VISIBLE and every other row is
                    // GONE. Setting GONE explicitly also resets recycled rows.
                    if (user.getTenantId().equals(item.getTenantId())) {
                        helper.getView(R.id.right_arrow).setVisibility(View.VISIBLE);
                    } else {
                        helper.getView(R.id.right_arrow).setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row, including the current tenant's, sends a change request; nothing here
                // skips the current one.
                Tenant item = (Tenant) parent.getItemAtPosition(position);
                changeTenant(item);
            }
        });


        // Called last so the adapter and list view already exist when the response callback
        // notifies them.
        load();
    }


    /**
     * Posts the chosen tenant id. onStart and onFinish bracket the request with a loading
     * indicator. onCustomSuccess parses the JSON reply and either switches the session or toasts
     * the server message. Any JSON or null-access error is printed, leaving the session unchanged.
     */
    public void changeTenant(final Tenant newTenant) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();

        params.put("tenantId", newTenant.getTenantId());

        String url = Config.getUrlHost() + "/api/tenant/changeTenant";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading("切换中，请稍后...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    // Decodes the bytes with the platform default charset.
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    // getLong and getString throw if "code" or "message" is missing, which lands
                    // in the catch below with no user feedback.
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        // optJSONObject returns null when "data" is absent or not an object; the
                        // following optString calls would then throw and be caught below.
                        JSONObject data = json.optJSONObject("data");

                        String empId = data.optString("EMPID");
                        String token = data.optString("LOGINTOKENKEY");
                        String HXUSER = data.optString("HXUSER");
                        String HXPASSWD = data.optString("HXPASSWD");
                        String NICKNAME = data.optString("NICKNAME");
                        String AVATAR = data.optString("AVATAR");

                        // Only CREATEDBY is read from this object, for setTenantMananger.
                        JSONObject tenant = data.optJSONObject("tenant");


                        // Built from scratch: tenant id and name come from the tapped row, while
                        // the other fields come from the response "data" object.
                        User user = new User();
                        user.setTenantId(newTenant.getTenantId());
                        user.setTenantName(newTenant.getTenantName());


                        user.setEmpId(empId);
                        user.setLoginToken(token);
                        user.setHxUser(HXUSER);
                        user.setHxpasswd(HXPASSWD);
                        user.setNickName(NICKNAME);
                        user.setAvatar(AVATAR);
                        user.setTenantMananger(tenant.optString("CREATEDBY"));
                        user.setTenantAdmin(data.optBoolean("isTenantAdmin"));

                        // logout() runs before setUser, so whatever logout() resets is done before
                        // the new user is installed in AppContext.
                        AppContext.getInstance().logout();
                        AppContext.getInstance().setUser(user);
                        AppContext.getInstance().setIsUpdateToken(false);

                        // The stored update_contact_time is set to 0L before synchronContact() is
                        // called.
                        SharedPreferenceUtil.setValue(AppContext.getInstance(), UserUtils.update_contact_time, 0L);
                        UserUtils.synchronContact();

                        // Navigation and finish are posted to the UI thread because this callback
                        // code touches the activity.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ARouterUtil.build("/ralrito/welcome").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation();
                                AnimationUtil.popActivityAnimation(getActivity());
                                getActivity().finish();
                            }
                        });
                    } else {
                        ToastUtil.showToast(getActivity(), message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Filled by load() and read by the adapter created in onActivityCreated.
     */
    List<Tenant> dataList;

    /**
     * Posts an empty parameter set to the tenant list endpoint. On code 200 it converts each array
     * element into a Tenant and appends it to dataList. For example, three entries in
     * "tenantEmpList" become three rows after the adapter is notified. Any other code toasts the
     * server message.
     */
    public void load() {

        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();

        String url = Config.getUrlHost() + "/api/tenant/tenantEmpList";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                
                showLoading("加载中，请稍后...");
            }

            @Override
            public void onFinish() {
                super.onFinish();

                hideLoading();
            }

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if (code == 200) {
                        // getJSONArray throws if "tenantEmpList" is missing, so that case goes to
                        // the catch below.
                        JSONArray jsonArray = json.getJSONArray("tenantEmpList");
                        AppContext.getInstance().getCurrentUser();
                        if (jsonArray != null) {
                            for (int a = 0; a < jsonArray.length(); a++) {
                                JSONObject obj = jsonArray.getJSONObject(a);

                                Tenant tenant = new Tenant();

                                // optString returns an empty string for a missing key, so a
                                // malformed entry still produces a row with blank fields.
                                tenant.setTenantId(obj.optString("TENANTID"));
                                tenant.setTenantName(obj.optString("TENANTNAME"));
                                tenant.setTencode(obj.optString("TENCODE"));
                                tenant.setCreateBy(obj.optString("CREATEDBY"));

                                // Rows are appended without clearing dataList first.
                                dataList.add(tenant);
                            }

                            // The adapter refresh is posted to the UI thread since list views must
                            // be updated there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((CommonAdapter)listView.getAdapter()).notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        ToastUtil.showToast(getActivity(), message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }


}
