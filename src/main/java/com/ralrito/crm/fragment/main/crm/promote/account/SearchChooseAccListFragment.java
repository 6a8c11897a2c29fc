/*
 * Lets the user pick accounts. The accounts handed in by the calling screen are listed with tick
 * boxes, and typing in the search box queries the server and appends matching accounts not yet
 * listed. Tapping a row flips its tick. The confirm button forwards the ticked accounts to the
 * allAccListList route with a request code; when that screen answers with result code 100020,
 * onActivityResult passes its list back to this screen's caller and finishes. The back button
 * instead returns the ticked accounts directly under the same extra and result code, while cancel
 * finishes without setting a result.
 */
package com.ralrito.crm.fragment.main.crm.promote.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.AccCheckBoxAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/promotion/searchChooseAccList")
public class SearchChooseAccListFragment extends BaseFragment {

    /**
     * Intent that started the hosting activity; it is reused as the result intent, so whatever
     * extras the caller put on it travel back alongside allAccList.
     */
    private Intent lastIntent;

    private PullToRefreshListView mPullListView;

    private ListView listView;

    private AccCheckBoxAdapter accListAdapter;

    private Button findAccList;

    private TextView cancel;

    /**
     * Request code used when forwarding to the allAccListList route; onActivityResult only relays
     * a result that carries this code.
     */
    int REQUESET_FIND_SEARCH_CHOOSE_ACC_LIST = 10003;

    private String edit;

    private EditText searchView;

    private int currPage = 1;// 当前页

    private int pageSize = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crm_promote_search_chooseacc_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("选择客户列表");
        lastIntent = getActivity().getIntent();
        findAccList = (Button)getView().findViewById(R.id.findAccList);
        // Accounts chosen before this screen opened; this same list object is shown first, checked
        // against in search(), and handed back to the adapter whenever the text becomes empty.
        ArrayList<Account> searchChooseAccList = (ArrayList<Account>) lastIntent.getSerializableExtra("searchChooseAccList");
        cancel = (TextView) getView().findViewById(R.id.cancel);
        searchView = (EditText) getView().findViewById(R.id.searchview);
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.d("onTextChanged:"+s);
                // Each keystroke with non-empty text fires a new request, and results are only
                // ever appended; a result already in the list is not added again.
                if(null != s && s.toString().length() > 0){
                    String search = s.toString();
                    search(search, searchChooseAccList);
                }else {
                    LogUtil.d("clearAdapterData:"+s);
                    // Clearing the text drops the search results; the passed-in accounts stay
                    // with their ticks.
                    accListAdapter.setAdapterData(searchChooseAccList);
                    accListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView = (ListView) getView().findViewById(R.id.accListView);

        listView.setDividerHeight(0);
        accListAdapter = new AccCheckBoxAdapter(getActivity());
        listView.setAdapter(accListAdapter);
        // The passed-in accounts make up the initial rows, so each starts with whatever check flag
        // the caller left on it.
        accListAdapter.setAdapterData(searchChooseAccList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling changes the Account object itself, so the tick survives the redraw and
                // is what both the confirm and back handlers read.
                Account item = (Account) parent.getItemAtPosition(position);
                boolean checked = item.isCheck();
                try {
                    item.setCheck(!checked);
                    accListAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        findAccList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the ticked rows, in list order, from everything the adapter currently
                // holds, whether passed in or added by a search.
                List<Account> list = accListAdapter.getData();
                List<Account> result = new ArrayList<Account>();
                for(Account m : list){
                    if(m.isCheck()){
                        result.add(m);
                    }
                }
                // Navigating with a request code makes the answer arrive in onActivityResult,
                // where it is relayed to this screen's caller.
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/promotion/allAccListList").withSerializable("chooseAccList",(Serializable) result).
                        navigation(getActivity(), REQUESET_FIND_SEARCH_CHOOSE_ACC_LIST);
            }
        });
        // Replaces the back button's behaviour: leaving this way returns the ticked accounts under
        // allAccList with result code 100020 instead of just closing.
        commonBackButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Account> list = accListAdapter.getData();
                List<Account> result = new ArrayList<Account>();
                for(Account m : list){
                    if(m.isCheck()){
                        result.add(m);
                    }
                }
                // An empty list is still returned when nothing is ticked, so the caller gets a
                // result either way.
                lastIntent.putExtra("allAccList", (Serializable)result);
                getActivity().setResult(100020,lastIntent);
                getActivity().finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult leaves the caller with the default cancelled result
                // and none of the choices.
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 100020 answer to this fragment's own request is relayed; any other code, or data
        // that fails StringUtil.notEmpty, leaves this screen open.
        if(requestCode == REQUESET_FIND_SEARCH_CHOOSE_ACC_LIST && resultCode == 100020 && StringUtil.notEmpty(data)){
            // The list chosen on the forwarded screen replaces whatever was ticked here and goes
            // straight back to this screen's caller.
            ArrayList<Account> allAccList = (ArrayList<Account>)data.getSerializableExtra("allAccList");
            lastIntent.putExtra("allAccList", allAccList);
            getActivity().setResult(100020,lastIntent);
            getActivity().finish();
        }
    }

    /**
     * Queries the account search endpoint with the typed text as the search parameter and the
     * no-cache flag; the handler parses the reply into Account rows and adds the new ones to the
     * adapter.
     */
    private synchronized void search(final String query,final ArrayList<Account> searchChooseAccList) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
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
                    LogUtil.d("result:" + result);
                    // The data object, the code and the message are all read with getters that
                    // throw when a key is missing, so a reply lacking any of them ends in the
                    // catch and changes nothing.
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    long code = json.getLong("code");
                    json.getString("message");
                    if(code == 200){
                        JSONArray arr = data.getJSONArray("accList");
                        // A non-200 code or an empty accList leaves the list as it is.
                        if(arr.length() > 0){
                            List<Account> accList = new ArrayList<Account>();
                            for (int j = 0;j<arr.length();j++){
                                LogUtil.d("j==123:"+j);
                                JSONObject objs = arr.getJSONObject(j);
                                Account acc = new Account();
                                // getString and getDouble throw on a missing or unconvertible
                                // field, so one incomplete entry discards the whole batch through
                                // the catch below.
                                acc.setAccId(objs.getString("ACCOUNTID"));
                                acc.setAccName(objs.getString("ACCOUNTNAME"));
                                acc.setAccAddress(objs.getString("ADDRESS"));
                                acc.setLat(objs.getDouble("LAT"));
                                acc.setLon(objs.getDouble("LON"));
                                // Results whose ACCOUNTID matches a passed-in account start
                                // ticked. The loop below then removes those rows, so the
                                // flag has no effect on the rows that survive.
                                for(Account account : searchChooseAccList){
                                    if(account.getAccId().equals(objs.optString("ACCOUNTID"))){
                                        acc.setCheck(true);
                                    }
                                }
                                accList.add(acc);
                            }
                            // drop results already present in the list
                            for(int l = 0; l <accList.size();l++){
                                for(Account listed : accListAdapter.getData()){
                                    if(accList.get(l).getAccId().equals(listed.getAccId())){
                                        accList.remove(l);
                                        l--;
                                        break;
                                    }
                                }
                            }

                            accListAdapter.addAdapterData(accList);
                            accListAdapter.notifyDataSetChanged();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        }, Config.COMMON_NO_CACHE);
    }
}
