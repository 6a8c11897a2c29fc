/*
 * Shows the contacts returned by a single unpaged request and filters them locally as the user
 * types. The contact editor opens in edit mode for a tapped row, or for a new contact from the
 * header's right button. Loading happens in onResume rather than onActivityCreated, so the list is
 * fetched when the page first appears and again each time the user comes back from the editor.
 * Every reply replaces the adapter's data and then reapplies the current search text through the
 * adapter's filter.
 */
package com.ralrito.crm.fragment.main.crm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.ConListAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.widget.sort.ClearEditText;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系人：我的客户的联系人（医生），点击查看/编辑，右上角新增；返回本页时重新加载
 */
@Route(path = "/ralrito/crm/contact")
public class ContactFragment extends BaseFragment {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    /**
     * Holds the contacts as raw JSON objects; its filter narrows them by the search text.
     */
    private ConListAdapter conListAdapter;
    private ClearEditText clearEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.route_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("联系人");
        // The right header text is the add button handled by onRightPressed.
        setRightText("添加");

        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no paging, both pull directions reload the whole list.
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        conListAdapter = new ConListAdapter(getActivity());
        listView.setAdapter(conListAdapter);
        CommonView.setListEmptyView(listView);

        clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 在已加载的联系人中按姓名过滤
                conListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are raw JSONObjects; the editor receives the row's CONTACTID in edit mode,
                // or an empty string from optString when the key is missing.
                JSONObject con = (JSONObject) parent.getItemAtPosition(position);
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/contact/addContact")
                        .withString("__status", "edit")
                        .withString("CONTACTID", con.optString("CONTACTID"))
                        .navigation();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 新增或编辑联系人返回后刷新列表（首次显示也在这里加载）
        loadData();
    }

    // 右上角：新增联系人
    @Override
    protected void onRightPressed() {
        super.onRightPressed();
        // Add mode passes no CONTACTID.
        ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/contact/addContact")
                .withString("__status", "add")
                .navigation();
    }

    private void loadData() {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        // No paging or search parameters are added, so every load asks for the same list.
        RequestParams params = new CustomRequestParams();
        client.getCache(Config.getUrlHost() + "/api/activity/addVisitDoctor", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onCustomSuccess(statusCode, headers, response);
                try {
                    String result = new String(response);
                    LogUtil.d("result:" + result);
                    JSONObject respJson = new JSONObject(result);
                    long code = respJson.getLong("code");
                    // getString throws when message is missing, which skips the update.
                    respJson.getString("message");
                    if (code == 200) {
                        // Each entry under data.recordList is kept as its JSONObject and handed to
                        // the adapter unchanged.
                        JSONArray array = respJson.getJSONObject("data").getJSONArray("recordList");
                        List<JSONObject> conList = new ArrayList<JSONObject>();
                        for (int m = 0; m < array.length(); m++) {
                            conList.add(array.optJSONObject(m));
                        }
                        // Data is replaced first so the filter that follows works over the new
                        // rows.
                        conListAdapter.setAdapterData(conList);
                        // 保留当前的搜索词
                        conListAdapter.getFilter().filter(clearEditText.getText());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whatever the outcome, so both spinners stop.
                    mPullListView.setLastUpdatedLabel(FocusUtil.formatDateTime(System.currentTimeMillis()));
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
                // A failed load keeps the rows already shown.
                mPullListView.onPullDownRefreshComplete();
                mPullListView.onPullUpRefreshComplete();
            }
        }, Config.COMMON_NO_CACHE);
    }
}
