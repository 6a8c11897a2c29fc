/*
 * Shows the accounts returned by the scopeAccList endpoint for the visit time and the two
 * coordinate pairs in the launching intent, and opens the visit detail page for a tapped account.
 * loadData is the single loader. onResume calls it with an empty search, each change to the search
 * box calls it with the box's text, and both pull directions clear the box and reload through
 * initData. A code-200 reply replaces the adapter's rows in one call. Every successful reply ends
 * both pull indicators and stamps the update time, whatever its code.
 */
package com.ralrito.crm.fragment.main.visit.acclist;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.widget.sort.ClearEditText;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/fragment/visit/scopeAccList")
public class ScopeAccListFragment extends BaseFragment {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    private AccListAdapter accListAdapter;
    private Intent lastIntent;
    private String visitTime;
    private double lat, lon, currLat, currLon;
    private View common_searcher;

    int REQUESET_ACCSEARSH = 10010;


    private TextView commonHeaderLeftText;
    private ImageView commonBackButonimg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crm_promotion_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // visitTime is kept in a field because every reload passes it to loadData, while time is a
        // final copy for the click listener.
        lastIntent = getActivity().getIntent();
        final String time = lastIntent.getStringExtra("visitTime");
        final String accountid = lastIntent.getStringExtra("accountid");
        final String accName = lastIntent.getStringExtra("accName");
        visitTime = lastIntent.getStringExtra("visitTime");

        // Missing coordinate extras default to 0, so the request then carries "0.0" for that
        // value.
        lon = lastIntent.getDoubleExtra("lon", 0);
        lat = lastIntent.getDoubleExtra("lat", 0);
        currLon = lastIntent.getDoubleExtra("currLon", 0);
        currLat = lastIntent.getDoubleExtra("currLat", 0);

        common_searcher = getView().findViewById(R.id.common_searcher);
        // Without an account id the header asks the user to pick from the list; with one it shows
        // that account's name instead.
        if (StringUtil.empty(accountid)) {
            CommonView.setHeaderTitle(getView(), "从列表中选择");
        } else {
            CommonView.setHeaderTitle(getView(), accName);
        }

        //已指定客户且没有拜访时间时，隐藏搜索栏
        if (StringUtil.notEmpty(accountid) && StringUtil.empty(visitTime)) {
            common_searcher.setVisibility(View.GONE);
        }

        commonHeaderLeftText = (TextView) getView().findViewById(R.id.id_common_header_left_text);
        commonHeaderLeftText.setVisibility(View.VISIBLE);
        commonBackButonimg = (ImageView) getView().findViewById(R.id.id_common_header_left_img);
        commonBackButonimg.setImageResource(R.drawable.common_return);

        commonBackButon.setVisibility(View.VISIBLE);

        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        // Both pull directions do the same full reload with no search text. There is no paging:
        // pull-up re-fetches the whole list just as pull-down does.
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // clearEditText is assigned further down in this method, so it is set by the time
                // a user can pull.
                clearEditText.setText("");
                initData("");

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                clearEditText.setText("");
                initData("");
            }
        });
        // Turns on the pull-up gesture alongside pull-down, so both callbacks above can fire.
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getActivity().getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        accListAdapter = new AccListAdapter(getActivity());
        listView.setAdapter(accListAdapter);
        clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.d("onTextChanged:" + s.toString());
                // Every change sends a request with the box's full current text, including an
                // empty string when the box is emptied.
                loadData(visitTime, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the account search page, no edit flag is sent to the visit detail page
                // from here.
                Account acc = (Account) parent.getItemAtPosition(position);
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDetail").withString("time", time).withString("accountid", acc.getAccId()).
                        withDouble("lat", acc.getLat()).withDouble("lon", acc.getLon()).navigation();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment resumes, including after returning from the visit detail
        // page, and reloads with an empty search.
        loadData(visitTime, "");
    }

    private void initData(String searchText) {
        // Resets the list's "has more" state before each reload, since each reload fetches the
        // complete list.
        mPullListView.setHasMoreData(true);
        try {
            loadData(visitTime, searchText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 设置刷新时间
     */
    private void setLastUpdateTime() {
        // The label shows the moment the reply was handled, formatted by formatDateTime.
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /*
     * 格式化时间，0 时返回空串
     */
    private String formatDateTime(long time) {
        // A zero timestamp gives an empty label. Any other value is formatted as a two-digit
        // month, day, 24-hour hour and minute.
        if (0 == time) {
            return "";
        }

        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }

    ClearEditText clearEditText;

    private void loadData(String visitTime, String searchText) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        params.put("time", visitTime);
        // Coordinates go as text via String.valueOf; for example, a lat of 31.2 is sent as "31.2".
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        params.put("currLat", String.valueOf(currLat));
        params.put("currLon", String.valueOf(currLon));
        params.put("search", searchText);
        client.postCache(Config.getUrlHost() + "/api/activity/scopeAccList", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers,
                                        byte[] respose) {
                super.onCustomSuccess(statusCode, headers, respose);
                try {
                    String result = new String(respose);
                    LogUtil.d("result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // With code 200 and an empty "list" array, this empty list is handed to the
                    // adapter and the screen shows no rows.
                    List<Account> accList = new ArrayList<>();
                    long code = jsonObject.getLong("code");
                    // Any other code leaves the current rows untouched but still runs the finally
                    // block.
                    if (code == 200) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonTemp = jsonArray.getJSONObject(i);
                            Account account = new Account();
                            account.setAccId(jsonTemp.getString("ACCOUNTID"));
                            account.setAccName(jsonTemp.getString("ACCOUNTNAME"));
                            account.setAccAddress(jsonTemp.getString("ADDRESS"));
                            account.setLat(jsonTemp.getDouble("LAT"));
                            account.setLon(jsonTemp.getDouble("LON"));
                            accList.add(account);
                        }
                        // Rows are handed over in one call only after every row has parsed, so an
                        // exception partway through leaves the previously shown rows in place.
                        accListAdapter.setAdapterData(accList);
                        accListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] respose, Throwable throwable) {
                mPullListView.onPullDownRefreshComplete();

            }
        }, Config.COMMON_NO_CACHE);
    }
}
