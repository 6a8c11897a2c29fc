/*
 * Two pickers that show a list loaded from the server and hand the tapped entry back to the
 * calling activity as an intent extra with result code 100020. The employee picker fetches the
 * contact directory 200 rows per page into allList. On each keystroke, showList re-filters that
 * cache by nickname without new requests, so both loading and typing end in the same rebuild. The
 * nested address picker asks the geocoder for addresses near the lon and lat it was launched with,
 * and ticks the one equal to the current visit address. Each first load runs at the end of
 * onActivityCreated, after the views, adapter and listeners its callbacks use exist.
 */
package com.ralrito.crm.fragment.main.common;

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

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.StringUtils;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.view.ViewHolder;
import com.ralrito.crm.widget.sort.ClearEditText;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择员工：通讯录中的同事，选中的员工以 "employee"（Contact）和结果码 100020 返回给调用者
 */
@Route(path = "/ralrito/employeeList")
public class EmployeeListFragment extends BaseFragment {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    private ClearEditText clearEditText;
    /**
     * The launching intent, reused as the result intent, so the selection is added to whatever
     * extras the caller sent.
     */
    private Intent lastIntent;
    /** 已加载的全部员工；列表显示其中姓名含搜索词的 */
    private List<Contact> allList = new ArrayList<Contact>();
    /**
     * Backing list passed to the adapter when it is built; showList later swaps in filtered lists
     * through commonAdapter.set.
     */
    private List<Contact> list = new ArrayList<Contact>();
    private CommonAdapter<Contact> commonAdapter;
    /**
     * Next page to request; starts at 1 and advances only after a page that returned rows.
     */
    private int currPage = 1;
    /**
     * Rows per request; a directory of 450 employees arrives as pages of 200, 200 and 50, and only
     * the request for page 4, coming back empty, marks the end.
     */
    private int pageSize = 200;
    /**
     * Set when the server returns an empty page; loadData then makes no request until a pull-down
     * clears it.
     */
    private boolean mLastPage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.route_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("选择人员");
        lastIntent = getActivity().getIntent();

        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 1 and clears the end flag before loading; allList
                // is only cleared when the page 1 reply arrives, so the old rows stay visible
                // until then.
                currPage = 1;
                mLastPage = false;
                mPullListView.setHasMoreData(true);
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up requests currPage, which the last non-empty page already moved forward.
                loadData();
            }
        });
        // Enables the pull-up gesture that loads further pages.
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setDividerHeight(1);

        commonAdapter = new CommonAdapter<Contact>(getActivity(), list) {
            @Override
            public int getLayoutId(Contact item) {
                return R.layout.route_item_employee;
            }

            // Each row shows the nickname, an "org unit | position" line and the avatar; the
            // default avatar is both Picasso's placeholder while loading and the image used when
            // no url is given.
            @Override
            public void convert(ViewHolder holder, Contact contact) {
                try {
                    holder.setText(R.id.name, contact.getNickName());
                    holder.setText(R.id.desc, StringUtils.empty2Nothing(contact.getOrgUnitName()) + " | " + StringUtils.empty2Nothing(contact.getPositionName()));
                    ImageView imageView = (ImageView) holder.getView(R.id.header_image);
                    if (StringUtil.notEmpty(contact.getAvatar())) {
                        Picasso.with(getActivity())
                                .load(contact.getAvatar())
                                .placeholder(R.drawable.default_avatar)
                                .into(imageView);
                    } else {
                        imageView.setImageResource(R.drawable.default_avatar);
                    }
                } catch (Exception ex) {
                    // A failure while binding one row is printed and leaves that row partly filled
                    // instead of breaking the whole list.
                    ex.printStackTrace();
                }
            }
        };
        listView.setAdapter(commonAdapter);

        clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 在已加载的员工中按姓名过滤，不再请求服务器
                showList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading the item through the parent resolves the position against what the
                // adapter currently shows, which is the filtered list, not allList.
                Contact contact = (Contact) parent.getItemAtPosition(position);
                lastIntent.putExtra("employee", contact);
                // The tapped contact travels back under "employee" with code 100020 before the
                // activity closes.
                getActivity().setResult(100020, lastIntent);
                getActivity().finish();
            }
        });

        // Loads page 1 only after the adapter and search box exist, because the reply handler
        // calls showList, which reads both.
        loadData();
    }

    /**
     * Rebuilds the visible list from allList in load order, keeping contacts whose nickname
     * contains the trimmed search text; blank text keeps everyone. The match is a case-sensitive
     * substring test, so "Li" matches "Lily" but not "lily".
     */
    private void showList() {
        String search = clearEditText.getText().toString().trim();
        List<Contact> showList = new ArrayList<Contact>();
        for (Contact contact : allList) {
            if (StringUtil.empty(search) || StringUtils.empty2Nothing(contact.getNickName()).contains(search)) {
                showList.add(contact);
            }
        }
        commonAdapter.set(showList);
    }

    /**
     * 下拉从第一页重新加载，上拉加载下一页；返回空页后不再请求
     */
    private void loadData() {
        // Once the end is known, a pull-up only closes its spinner and keeps further loading
        // disabled, without a request.
        if (mLastPage) {
            mPullListView.setHasMoreData(false);
            mPullListView.onPullUpRefreshComplete();
            return;
        }
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // The page is captured so the reply is handled against the page it asked for, even if
        // currPage changes before it arrives.
        final int page = currPage;
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(pageSize));
        client.getCache(Config.getUrlHost() + "/api/user/contacts", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    // message is read with getString, so a reply lacking it throws and skips the
                    // update like any parse error.
                    json.getString("message");
                    // Any code other than 200 leaves allList and the page state unchanged.
                    if (code == 200) {
                        JSONArray arr = json.getJSONObject("data").getJSONArray("list");
                        // Page 1 replaces the cache; later pages append to it.
                        if (page == 1) {
                            allList.clear();
                        }
                        if (arr.length() == 0) {
                            mLastPage = true;
                            mPullListView.setHasMoreData(false);
                        }
                        for (int n = 0; n < arr.length(); n++) {
                            allList.add(Contact.fromJson(arr.optJSONObject(n)));
                        }
                        // currPage moves past a page only when it had rows, so a failed request
                        // leaves the same page to be asked for again.
                        if (arr.length() > 0) {
                            currPage = page + 1;
                        }
                        // Re-filtering here applies the current search text to newly loaded
                        // contacts too.
                        showList();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs whatever the outcome, including parse errors, so both refresh spinners
                    // always stop.
                    mPullListView.setLastUpdatedLabel(FocusUtil.formatDateTime(System.currentTimeMillis()));
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure only stops the spinners; allList, currPage and mLastPage stay
                // as they were.
                mPullListView.onPullDownRefreshComplete();
                mPullListView.onPullUpRefreshComplete();
            }
        }, Config.COMMON_NO_CACHE);
    }


    /**
     * 选择拜访地址：按经纬度（lon、lat）查出附近地址，当前地址（visitAddress）打勾；
     * 选中的地址以 "accObject"（Account 的 accAddress）和结果码 100020 返回给调用者
     */
    @Route(path = "/ralrito/fragment/visit/visitAddress")
    public static class VisitAddressFragment extends BaseFragment {

        private PullToRefreshListView mPullListView;
        private ListView listView;
        private Intent lastIntent;
        /**
         * Coordinates from the launching intent, 0 when absent; every load, including pulls, sends
         * this same pair.
         */
        private double lon, lat;
        /**
         * Address to tick; when the caller sends none it stays null and no row is ticked, since
         * equals(null) is false.
         */
        private String visitAddress;
        /**
         * Initial backing list for the adapter; each geocoder reply swaps in a new list through
         * commonAdapter.set.
         */
        private List<Account> addList = new ArrayList<Account>();
        private CommonAdapter<Account> commonAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return LayoutInflater.from(getActivity()).inflate(R.layout.route_list, null);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setHeaderTitle("拜访地址");
            lastIntent = getActivity().getIntent();
            lon = lastIntent.getDoubleExtra("lon", 0);
            lat = lastIntent.getDoubleExtra("lat", 0);
            visitAddress = lastIntent.getStringExtra("visitAddress");
            // The search box of the shared layout is hidden because this list is not filtered.
            getView().findViewById(R.id.common_searcher).setVisibility(View.GONE);

            mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
            mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Both pull directions rerun the same query and replace the whole list; there
                    // is no paging here.
                    loadVisitAddress(lon, lat);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadVisitAddress(lon, lat);
                }
            });
            listView = mPullListView.getRefreshableView();
            listView.setDividerHeight(1);
            commonAdapter = new CommonAdapter<Account>(getActivity(), addList) {
                @Override
                public int getLayoutId(Account item) {
                    return R.layout.route_item_address;
                }

                @Override
                public void convert(ViewHolder holder, Account item) {
                    holder.setText(R.id.title, item.getAccAddress());
                    // The tick appears only on the row whose address equals visitAddress exactly.
                    holder.getView(R.id.check).setVisibility(
                            item.getAccAddress().equals(visitAddress) ? View.VISIBLE : View.GONE);
                }
            };
            listView.setAdapter(commonAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Account acc = (Account) parent.getItemAtPosition(position);
                    // The whole Account, which carries only its address, goes back under
                    // "accObject" with code 100020.
                    lastIntent.putExtra("accObject", acc);
                    getActivity().setResult(100020, lastIntent);
                    getActivity().finish();
                }
            });

            // Initial query, issued once the adapter it fills exists.
            loadVisitAddress(lon, lat);
        }

        //根据经纬度获取地址
        public void loadVisitAddress(double lon, double lat) {
            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();
            // Coordinates go as decimal strings, so 121.5 is sent as "121.5".
            params.put("lon", String.valueOf(lon));
            params.put("lat", String.valueOf(lat));
            client.getCache(Config.getUrlHost() + "/api/map/geocoder", params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    super.onCustomSuccess(statusCode, headers, bytes);
                    try {
                        String result = new String(bytes);
                        LogUtil.d("add==result:" + result);
                        JSONObject json = new JSONObject(result);
                        long code = json.getLong("code");
                        // A missing message throws here too and skips the update.
                        json.getString("message");
                        if (code == 200) {
                            List<Account> accList = new ArrayList<Account>();
                            // Here data is the address array itself rather than an object holding
                            // a list.
                            JSONArray arr = json.getJSONArray("data");
                            for (int j = 0; j < arr.length(); j++) {
                                JSONObject objs = arr.getJSONObject(j);
                                Account acc = new Account();
                                // optString yields an empty string for a missing addr, so each
                                // address is non-null when convert compares it.
                                acc.setAccAddress(objs.optString("addr"));
                                accList.add(acc);
                            }
                            // Replaces the list in one step, dropping earlier results.
                            commonAdapter.set(accList);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Stops both spinners whatever the outcome of parsing.
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }, Config.COMMON_NO_CACHE);
        }
    }
}
