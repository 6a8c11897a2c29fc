/*
 * Lists the user's accounts either page by page or through a server search. A tap either opens an
 * account's detail page or, when launched with isContactAcc, returns the tapped account to the
 * caller with result code 100020. Both modes feed one adapter: page 1 and search results replace
 * its data, and later pages append. The search box selects the mode, since non-blank text runs a
 * search and blank text reloads page 1. Both pull gestures read the same text to decide whether to
 * reload, clear the box, or skip paging.
 */
package com.ralrito.crm.fragment.main.crm;

import android.content.Intent;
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
import com.ralrito.crm.adapter.AccListAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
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
 * 客户：我的客户列表（分页、搜索），点击打开客户详细；
 * 以 isContactAcc 打开时为选择客户，选中的客户以 "accObject" 和结果码 100020 返回
 */
@Route(path = "/ralrito/crm/account")
public class AccountFragment extends BaseFragment {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    private AccListAdapter accListAdapter;
    private ClearEditText clearEditText;
    private Intent lastIntent;
    /**
     * Read once from the launching intent; it picks the title and what a tap does.
     */
    private boolean isContactAcc;
    /**
     * Last page that returned rows; pull-up asks for currPage + 1, e.g. page 3 after pages 1 and 2
     * are loaded.
     */
    private int currPage = 1;
    /**
     * Rows per page; 25 accounts come as 10, 10 and 5, and the empty request for page 4 turns off
     * pull-up while currPage stays 3.
     */
    private int pageSize = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.route_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lastIntent = getActivity().getIntent();
        isContactAcc = lastIntent.getBooleanExtra("isContactAcc", false);
        setHeaderTitle(isContactAcc ? "选择客户" : "客户");

        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 清空搜索词会触发重新加载第一页
                if (StringUtil.empty(clearEditText.getText().toString())) {
                    loadData(1);
                } else {
                    clearEditText.setText("");
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 搜索结果不分页
                if (StringUtil.empty(clearEditText.getText().toString())) {
                    loadData(currPage + 1);
                } else {
                    // No request is made, so the spinner is stopped here directly.
                    mPullListView.onPullUpRefreshComplete();
                }
            }
        });
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        accListAdapter = new AccListAdapter(getActivity());
        listView.setAdapter(accListAdapter);
        CommonView.setListEmptyView(listView);

        clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.d("onTextChanged:" + s);
                // Every change with non-blank text sends its own search, so several may be in
                // flight while typing; search discards replies whose word no longer matches the
                // box.
                if (s.toString().trim().length() > 0) {
                    search(s.toString().trim());
                } else {
                    // Blank or whitespace-only text returns to the first page of the paged list.
                    loadData(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account acc = (Account) parent.getItemAtPosition(position);
                if (isContactAcc) {
                    //将选中的客户返回给上一页面
                    lastIntent.putExtra("accObject", acc);
                    getActivity().setResult(100020, lastIntent);
                    getActivity().finish();
                } else {
                    // Otherwise the detail page opens in edit mode, keyed by the account's
                    // ACCOUNTID.
                    ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/contact/accountDetail")
                            .withString("ACCOUNTID", acc.getAccId())
                            .withString("__status", "edit")
                            .navigation();
                }
            }
        });

        // First load of page 1, after the adapter, list and search box that the handlers use
        // exist.
        loadData(1);
    }

    /**
     * 第 1 页替换列表，之后的页追加
     */
    private void loadData(final int page) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // Page and size travel as strings, e.g. "3" and "10".
        params.put("page", "" + page);
        params.put("size", "" + pageSize);
        client.getCache(Config.getUrlHost() + "/api/activity/accountList", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    // message is read with getString, so a reply without it throws and skips the
                    // update.
                    json.getString("message");
                    if (code == 200) {
                        // Paged rows sit under data.accList.list.
                        JSONArray accArr = json.getJSONObject("data").getJSONObject("accList").getJSONArray("list");
                        List<Account> accList = parseAccList(accArr);
                        if (page == 1) {
                            accListAdapter.setAdapterData(accList);
                            // A fresh page 1 re-enables pull-up loading that an earlier empty page
                            // may have switched off.
                            mPullListView.setHasMoreData(true);
                        } else {
                            accListAdapter.addAdapterData(accList);
                        }
                        // currPage moves only to a page that had rows; an empty later page ends
                        // paging, while an empty page 1 just leaves an empty list.
                        if (accArr.length() > 0) {
                            currPage = page;
                        } else if (page > 1) {
                            mPullListView.setHasMoreData(false);
                        }
                        // One notification covers both the replace and the append case.
                        accListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whatever the outcome, so both spinners always stop.
                    mPullListView.setLastUpdatedLabel(FocusUtil.formatDateTime(System.currentTimeMillis()));
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed load keeps the list and currPage as they were.
                mPullListView.onPullDownRefreshComplete();
                mPullListView.onPullUpRefreshComplete();
            }
        }, Config.COMMON_NO_CACHE);
    }

    /*
     * 查询客户
     */
    private void search(final String searchWord) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // The trimmed word from the box is sent as is.
        params.put("search", searchWord);
        client.getCache(Config.getUrlHost() + "/api/activity/searchAccountList", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] respose) {
                super.onCustomSuccess(statusCode, headers, respose);
                try {
                    String result = new String(respose);
                    LogUtil.d("result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    long code = jsonObject.getLong("code");
                    // 只显示与当前搜索词对应的结果
                    if (code == 200 && searchWord.equals(clearEditText.getText().toString().trim())) {
                        // Search replies hold the array directly under data.accList, unlike the
                        // paged reply's accList.list.
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("accList");
                        // Search results replace the list; paging state is left alone until the
                        // box is cleared.
                        accListAdapter.setAdapterData(parseAccList(jsonArray));
                        accListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // search is never started by a pull gesture, so a failure here touches no spinner and
            // leaves the list unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] respose, Throwable throwable) {
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Builds one Account per object; ACCOUNTID and ACCOUNTNAME use getString, so one missing key
     * fails the whole reply, while ADDRESS falls back to an empty string and LAT and LON to 0.
     */
    private List<Account> parseAccList(JSONArray accArr) throws Exception {
        List<Account> accList = new ArrayList<Account>();
        for (int j = 0; j < accArr.length(); j++) {
            JSONObject objs = accArr.getJSONObject(j);
            Account acc = new Account();
            acc.setAccId(objs.getString("ACCOUNTID"));
            acc.setAccName(objs.getString("ACCOUNTNAME"));
            acc.setAccAddress(objs.optString("ADDRESS"));
            acc.setLat(objs.optDouble("LAT", 0));
            acc.setLon(objs.optDouble("LON", 0));
            accList.add(acc);
        }
        return accList;
    }
}
