/*
 * Live account search: every non-empty change to the search field calls search, which queries
 * /api/activity/searchAccountList and replaces the list with the matches, and clearing the field
 * empties the list. Search results are swapped into the shared adapter on the UI thread. Tapping a
 * match always opens the visit detail screen with the account's id, its coordinates and an edit
 * flag derived from the visitTime extra. The cancel button simply closes the screen.
 */
package com.ralrito.crm.activity.visitactivity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.activity.base.CoreActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.AccListAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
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

@Route(path = "/ralrito/crm/Visitativity/accountSearch")
public class AccountSearchActivity extends CoreActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and used to build the adapter.
     */
    Context context;
    private ListView listView;
    private PullToRefreshListView mPullListView;
    private EditText searchView;
    private AccListAdapter accListAdapter;
    /**
     * Holds "0" if visitTime is today and "1" otherwise; it is forwarded to the detail screen.
     */
    private String edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context =AccountSearchActivity.this;
        setContentView(R.layout.layout_account_searchbar);
        final String time = getIntent().getStringExtra("visitTime");
        // The activity itself handles clicks; onClick acts only on the cancel id.
        findViewById(R.id.cancel).setOnClickListener(this);
        searchView = (EditText) findViewById(R.id.searchview);
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                LogUtil.d("onTextChanged:" + s);

                // Each change that leaves text in the field starts its own request, so typing
                // three letters sends three searches, one per prefix.
                if (s != null && s.toString().length() > 0) {
                    search(s.toString());
                } else {
                    LogUtil.d("clearAdapterData:" + s);
                    // Empty or null text clears the list without sending a request.
                    accListAdapter.clearAdapterData();
                    accListAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        listView = (ListView) findViewById(R.id.contactListView);
        listView.setDividerHeight(0);
        accListAdapter = new AccListAdapter(context);
        listView.setAdapter(accListAdapter);

        // Same rule as the account list: the yyyy-MM-dd visit date is compared with today to set
        // edit.
        if(DateFormatUtil.isToDay(DateFormatUtil.parse(time,"yyyy-MM-dd"))){
            edit = "0";
        }else{
            edit = "1";
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Account acc = (Account) parent.getItemAtPosition(position);
                // There is no VISITTYPE branch here: a match always opens visit detail, and this
                // screen is not finished.
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDetail")
                        .withString("time", time)
                        .withString("accountid", acc.getAccId())
                        .withDouble("lat", acc.getLat())
                        .withDouble("lon", acc.getLon())
                        .withString("edit",edit)
                        .navigation();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            default:
                break;
        }
    }

    //搜索客户
    private synchronized void search(String query){
        // synchronized only serialises building and sending the request; replies arrive later
        // through the handler, outside that lock.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // The field text is sent as the search value exactly as typed.
        params.put("search", query);

        client.getCache(Config.getUrlHost() + "/api/activity/searchAccountList", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("result:"+result);
                    JSONObject json = new JSONObject(result);
                    // data is read before code, so a reply without it throws into the catch and
                    // leaves the list unchanged.
                    JSONObject data = json.getJSONObject("data");

                    long code = json.getLong("code");
                    json.getString("message");
                    if(code==200){
                        // Here accList is itself the array, unlike the nested accList.list of the
                        // paged endpoint, and items carry no ADDRESS.
                        JSONArray accArr = data.getJSONArray("accList");
                        if(accArr.length()>0){
                            final List<Account> accList = new ArrayList<Account>();
                            for (int j = 0; j < accArr.length(); j++) {
                                LogUtil.d("j==123:"+j);
                                JSONObject item = accArr.getJSONObject(j);
                                Account acc = new Account();
                                acc.setAccId(item.getString("ACCOUNTID"));
                                acc.setAccName(item.getString("ACCOUNTNAME"));
                                acc.setLat(item.getDouble("LAT"));
                                acc.setLon(item.getDouble("LON"));
                                accList.add(acc);
                            }

                            // The adapter data is replaced on the UI thread, so each reply shows
                            // only its own matches.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 用本次搜索结果替换上一次的结果
                                    accListAdapter.setAdapterData(accList);
                                    accListAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // No matches clears the earlier results, so rows from a previous query
                            // are not left showing.
                            accListAdapter.clearAdapterData();
                            accListAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, and whatever the list last showed stays on screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        }, Config.COMMON_NO_CACHE);
    }
}
