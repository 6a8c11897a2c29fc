/*
 * Shows invitation requests in three swipeable tabs (pending, accepted and refused). Each tab is
 * backed by a PageItem that owns one pull-to-refresh list and fetches its rows from
 * /api/invitation/allData using its own type string. SimplePagerAdapter hands each page's prebuilt
 * view to the ViewPager, and the TabLayout takes its labels from the same title array, so titles
 * and pages are matched by index. Every page loads once when the activity is created and again
 * whenever its tab is selected. Pending rows carry agree and refuse buttons that call the accept
 * or refuse endpoint, and on a 200 code all three pages reload.
 */
package com.ralrito.crm.activity.me;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.IPage;
import com.ralrito.crm.view.ViewHolder;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through the router path below. The three page objects live as long as the activity, and
 * each page's view is inflated once, in its PageItem constructor.
 */
@Route(path = "/ralrito/me/inviteExamine")
public class InviteExamineActivity extends IBaseActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * fragmentList and titleList share indices: entry i of titleList labels the tab whose view and
     * reload come from entry i of fragmentList.
     */
    List<IPage> fragmentList;
    String[] titleList;
    SimplePagerAdapter pagerAdapter;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class's
        // onCreate runs.
        setContentView(R.layout.activity_invite_examine);
        super.onCreate(savedInstanceState);
        setHeaderTitle("邀请审核");
        titleList = new String[]{"待审核", "已同意", "已拒绝"};
        fragmentList = new ArrayList<>();

        // The third argument is the type value sent to the list endpoint, and it also decides
        // whether rows get agree and refuse buttons. The handler argument is null for all three
        // pages.
        final PageItem page0 = new PageItem(this, null,"await");
        final PageItem page1 = new PageItem(this, null,"accept");
        final PageItem page2 = new PageItem(this, null,"refuse");
        fragmentList.add(page0);
        fragmentList.add(page1);
        fragmentList.add(page2);

        pagerAdapter = new SimplePagerAdapter(titleList, fragmentList);

        viewPager = (ViewPager) findViewById(R.id.viewpage);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        // setupWithViewPager reads tab labels from the adapter's getPageTitle, so the adapter has
        // to be set on the pager before this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a tab refetches that page every time, with no check on whether it was
                // already loaded.
                fragmentList.get(position).reload();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // This is the initial load for all three pages. viewDidLoad only calls reload, so three
        // list requests go out at start, before any tab is chosen.
        for (IPage page : fragmentList) {
            page.viewDidLoad();
        }
    }

    /**
     * This pager adapter works over pages whose views already exist. It never creates views; it
     * only attaches and detaches them.
     */
    class SimplePagerAdapter extends PagerAdapter {
        String[] titleList;
        List<IPage> fragmentList;

        public SimplePagerAdapter(String[] titleList, List<IPage> fragmentList) {
            this.titleList = titleList;
            this.fragmentList = fragmentList;
        }

        @Override
        public int getCount() {
            // The count comes from the titles, so titleList must not be longer than fragmentList,
            // or instantiateItem would index past the list.
            return titleList.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works here because instantiateItem returns the page view itself
            // as the key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This only detaches the view. The PageItem keeps it, so instantiating the same
            // position later re-adds the same view with its list contents intact.
            container.removeView(fragmentList.get(position).getView());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = fragmentList.get(position).getView();
            container.addView(view, 0);
            return view;
        }
    }

    /**
     * Represents one tab: a pull-to-refresh list whose rows are invitation JSON objects of a
     * single type, plus the server calls that fill the list and act on its rows.
     */
    class PageItem extends IPage {
        private PullToRefreshListView mPullListView;
        private ListView listView;
        private int currPage = 1;
        private int pageSize = 200;
        private boolean mLastPage = false;
        String type;

        public PageItem(Context context, Handler handler,String type) {
            super(context, handler);
            this.type=type;
            // initView runs inside the constructor, so getView returns a real view from
            // construction on, which SimplePagerAdapter relies on.
            initView();
        }

        @Override
        protected void initView() {
            // The view is inflated without a parent; the pager supplies layout params when it adds
            // the view.
            view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_listview, null, false);

            mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
            mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A pull-down resets the paging fields and re-enables the more-data footer
                    // before refetching. Any exception from reload is only printed.
                    currPage = 1;
                    mLastPage = false;
                    mPullListView.setHasMoreData(true);
                    try {
                        reload();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                }

            });
            mPullListView.setPullLoadEnabled(true);

            listView = mPullListView.getRefreshableView();
            listView.setCacheColorHint(mActivity.getResources().getColor(R.color.color_bg));
            listView.setDividerHeight(3);
            // The adapter starts empty; loadListFromServer replaces its contents after each
            // successful fetch.
            listView.setAdapter(new CommonAdapter<JSONObject>(context, new ArrayList<JSONObject>()) {
                @Override
                public int getLayoutId(JSONObject item) {
                    return R.layout.list_item_invite;
                }

                @Override
                public void convert(ViewHolder holder, JSONObject item) {
                    try {
                        // Only the pending page wires the buttons. Each click captures that row's
                        // JSON object, so the request uses that row's ids.
                        if(type.equals("await")) {
                            holder.getView(R.id.agree).setVisibility(View.VISIBLE);
                            holder.getView(R.id.refuse).setVisibility(View.VISIBLE);
                            holder.getView(R.id.agree).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    agreeFromServer(item);
                                }
                            });
                            holder.getView(R.id.refuse).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refuseFromServer(item);
                                }
                            });
                        }

                        // Row text comes straight from the server keys. Any exception inside
                        // convert is only printed, which can leave the row partly filled.
                        holder.setText(R.id.name, StringUtils.filteNull(item.optString("FULLNAME")));
                        holder.setText(R.id.phone,StringUtils.filteNull( item.optString("MOBILE")));
                        holder.setText(R.id.invite, StringUtils.filteNull(item.optString("inviteEmpName")));
                        holder.setText(R.id.time, StringUtils.filteNull(item.optString("CREATIONDATE")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void viewDidUnload() {

        }

        @Override
        public void viewDidLoad() {
            // The first load and every later refresh go through reload, so a page's data path is
            // always reload followed by loadListFromServer.
            reload();
        }

        @Override
        public void reload() {
            // Config.COMMON_NO_CACHE is passed on every reload. The same value is used for the
            // accept and refuse calls.
            super.reload();
            loadListFromServer(Config.COMMON_NO_CACHE, type);
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void setUrl(String url) {

        }

        @Override
        public void setNeedReload(boolean needReload) {

        }

        @Override
        public void showCloseBtn() {

        }

        @Override
        public void hideBackBtn() {

        }

        @Override
        public void hideCloseBtn() {

        }

        @Override
        public void showCodeBtn() {

        }

        /**
         * Accepts one pending invitation, identified by the row's TENANTEMPID and EMPID.
         */
        void agreeFromServer(JSONObject item) {
            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();

            params.put("tenantEmpId", item.optString("TENANTEMPID"));
            params.put("empId", item.optString("EMPID"));

            client.getCache(Config.getUrlHost() + "/api/invitation/accept", params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        String result = new String(bytes);
                        LogUtil.d("user result:" + result);

                        JSONObject json = new JSONObject(result);
                        long code = json.getLong("code");
                        String message = json.getString("message");
                        // On code 200, the toast and the reload of all three pages are posted to
                        // the UI thread. Any other code shows the server's message instead.
                        if (code == 200) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(context, "操作成功");
                                    // Every tab refetches after the change, not only the pending
                                    // one.
                                    for(IPage page: fragmentList) {
                                        page.viewDidLoad();
                                    }
                                }
                            });
                        } else {
                            ToastUtil.showToast(context, message);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // This runs even when parsing throws, so a refresh indicator started by a
                        // pull-down always stops.
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                    }
                }
            }, Config.COMMON_NO_CACHE);
        }

        /**
         * Refuses one pending invitation. Unlike accept, it sends the row's own "type" key next to
         * TENANTEMPID, not this page's type field.
         */
        void refuseFromServer(JSONObject item) {
            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();

            params.put("tenantEmpId", item.optString("TENANTEMPID"));
            params.put("type", item.optString("type"));

            client.getCache(Config.getUrlHost() + "/api/invitation/refuse", params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        String result = new String(bytes);
                        LogUtil.d("user result:" + result);

                        JSONObject json = new JSONObject(result);
                        long code = json.getLong("code");
                        String message = json.getString("message");
                        if (code == 200) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(context, "操作成功");
                                    for(IPage page: fragmentList) {
                                        page.viewDidLoad();
                                    }
                                }
                            });
                        } else {
                            ToastUtil.showToast(context, message);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                    }
                }
            }, Config.COMMON_NO_CACHE);
        }

        /**
         * Fetches the rows for one type as page 1 with a page size of 50. cacheTime is passed
         * through as the client's cache argument; reload passes Config.COMMON_NO_CACHE.
         */
        public void loadListFromServer(Long cacheTime, String type) {
            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();
            params.put("type", type);
            params.put("pn", "1");
            params.put("ps", "50");


            client.getCache(Config.getUrlHost() + "/api/invitation/allData", params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        String result = new String(bytes);
                        LogUtil.d("user result:" + result);

                        JSONObject json = new JSONObject(result);
                        long code = json.getLong("code");
                        String message = json.getString("message");
                        if (code == 200) {
                            // A missing applyList yields an empty list, so the adapter is emptied
                            // rather than keeping old rows. A non-200 code leaves the current rows
                            // untouched.
                            JSONArray array = json.optJSONArray("applyList");
                            final List<JSONObject> list = new ArrayList<JSONObject>();

                            if (array != null) {
                                for (int iLoop = 0; iLoop < array.length(); iLoop++) {
                                    JSONObject item = array.getJSONObject(iLoop);
                                    list.add(item);
                                }
                            }

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((CommonAdapter) listView.getAdapter()).set(list);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // A response without code or message throws from getLong or getString; the
                        // catch prints it, and the indicators still stop here.
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                    }
                }
            }, cacheTime);
        }
    }
}
