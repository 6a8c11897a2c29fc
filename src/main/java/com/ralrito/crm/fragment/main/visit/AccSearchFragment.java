/*
 * Lets the user type a search word and lists matching accounts from the server, sending a request
 * on every non-empty text change. A reply fills AccListAdapter only while it still matches the
 * box's current text. The launching intent supplies visitTime and VISITTYPE. With VISITTYPE "0", a
 * tapped account opens the visit detail page with an edit flag derived from whether visitTime is
 * today; otherwise the account's id and name are returned to the caller with result code 100020.
 * The cancel text just closes the activity.
 */
package com.ralrito.crm.fragment.main.visit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户查询页面
 */

@Route(path = "/ralrito/fragment/visit/accSearch")
public class AccSearchFragment extends BaseFragment {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    private AccListAdapter accListAdapter;
    private Intent lastIntent;
    private TextView cancel;
    private EditText searchView;
    private String edit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_visit_account_searchbar, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lastIntent = getActivity().getIntent();
        // Both extras are held in final locals because the item click listener below reads them
        // long after this method returns.
        final String time = lastIntent.getStringExtra("visitTime");
        final String VISITTYPE = lastIntent.getStringExtra("VISITTYPE");
        cancel = (TextView) getView().findViewById(R.id.cancel);
        searchView = (EditText) getView().findViewById(R.id.searchview);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.d("onTextChanged:" + s);
                // A null or zero-length text takes the clearing branch, so an empty box never
                // sends a request.
                if (s != null && s.toString().length() > 0) {
                    search(s.toString());
                } else {
                    LogUtil.d("clearAdapterData:" + s);
                    // Clearing the box empties the list at once; a reply still in flight is
                    // dropped, as it is no longer for the box's text.
                    accListAdapter.clearAdapterData();
                    accListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView = (ListView) getView().findViewById(R.id.contactListView);
        listView.setDividerHeight(0);
        // The adapter starts empty; rows come only from search replies.
        accListAdapter = new AccListAdapter(getActivity());
        listView.setAdapter(accListAdapter);

        // visitTime is parsed with the pattern yyyy-MM-dd. A visit dated on the current day gives
        // edit "0", and any other day gives "1"; the flag is passed on to the visit detail page.
        if (DateFormatUtil.isToDay(DateFormatUtil.parse(time, "yyyy-MM-dd"))) {
            edit = "0";
        } else {
            edit = "1";
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account acc = (Account) parent.getItemAtPosition(position);
                // Any VISITTYPE other than "0" takes the return-to-caller branch. This includes a
                // missing extra, because "0".equals(null) is false.
                if ("0".equals(VISITTYPE)) {
                    ARouterUtil.build("/ralrito/crm/Visitativity/visitDetail")
                            .withString("time", time)
                            .withString("accountid", acc.getAccId())
                            .withDouble("lat", acc.getLat())
                            .withDouble("lon", acc.getLon())
                            .withString("edit", edit).navigation();
                } else {
                    //将选中的客户返回给上一页面
                    lastIntent.putExtra("searchAccId", acc.getAccId());
                    // The extras are put on the activity's own launching intent, which is then
                    // handed to setResult so the caller receives the chosen account.
                    lastIntent.putExtra("searchAccName", acc.getAccName());
                    getActivity().setResult(100020, lastIntent);
                    getActivity().finish();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /*
         * 查询数据
         */
    private synchronized void search(String searchWord) {
        // Each keystroke builds its own client and handler, so replies for earlier words can
        // arrive after later ones; the text check in the reply handler decides which reply may
        // touch the list.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        params.put("search", searchWord);
        client.getCache(Config.getUrlHost() + "/api/activity/searchAccountList", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] respose) {
                super.onCustomSuccess(statusCode, headers, respose);
                try {
                    String result = new String(respose);
                    LogUtil.d("result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // "data" is read before the code is checked, so a reply without it throws into
                    // the catch and leaves the list as it was.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    long code = jsonObject.getLong("code");
                    jsonObject.getString("message");
                    // A reply for text no longer in the box is dropped; any other replaces the rows.
                    if (code == 200 && searchWord.equals(searchView.getText().toString())) {
                        JSONArray jsonArray = dataObject.getJSONArray("accList");
                        // The list is cleared before the rows are parsed. accList is only handed
                        // to the adapter after the whole loop, so a row missing any of the five
                        // fields makes getString or getDouble throw and leaves the list empty
                        // rather than half filled.
                        accListAdapter.clearAdapterData();
                        accListAdapter.notifyDataSetChanged();
                        // An empty accList leaves the just-cleared list empty, which is how "no
                        // matches" shows.
                        if (jsonArray.length() > 0) {
                            List<Account> accList = new ArrayList<Account>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                LogUtil.d("j==123:" + i);
                                JSONObject jsonTemp = jsonArray.getJSONObject(i);
                                Account account = new Account();
                                account.setAccId(jsonTemp.getString("ACCOUNTID"));
                                account.setAccName(jsonTemp.getString("ACCOUNTNAME"));
                                account.setAccAddress(jsonTemp.getString("ADDRESS"));
                                account.setLat(jsonTemp.getDouble("LAT"));
                                account.setLon(jsonTemp.getDouble("LON"));
                                accList.add(account);
                            }
                            accListAdapter.addAdapterData(accList);
                            accListAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Failures are ignored, so whatever rows are already shown stay on screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] respose, Throwable throwable) {

            }
        }, Config.COMMON_NO_CACHE);
    }


}
