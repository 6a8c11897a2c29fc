/*
 * Shows a paged, searchable list of visited accounts for one date range and visit type, taken from
 * the launching activity's intent extras. Pulling down or editing the search box calls initData,
 * which resets currPage and mLastPage before calling loadData; pulling up advances currPage and
 * calls loadData directly. loadData posts the filters to the visit-list endpoint, converts each
 * returned row into a VisitActInfo and either replaces or extends the adapter's rows depending on
 * currPage. Tapping a row opens the visit detail screen through ARouter, passing the row's ids and
 * dates along with the fragment's type, empId and visitReportType.
 */
package com.ralrito.crm.fragment.main.crm.visitreport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.VisitActInfo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.ViewHolder;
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

/**
 * @类描述：拜访人列表
 */
@Route(path = "/ralrito/fragment/crm/visitreport/weekVisit")
public class WeekVisitFragment extends BaseFragment {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    /**
     * One-based page number sent as "pn". The response callback reads it again to decide whether
     * to replace the rows (page 1) or append them.
     */
    private int currPage = 1;// 当前页
    /**
     * Set to true when a response carries an empty data array. While true, loadData returns
     * without a request. Only initData sets it back to false.
     */
    private boolean mLastPage = false;// 是否是最后一页
    /**
     * Assigned further down in onActivityCreated, after the pull listener is registered. That
     * still happens before any pull gesture can reach the listener.
     */
    ClearEditText clearEditText;
    Intent lastIntent;

    private String orgId;// 机构Id
    private String empId;// 代表的ID
    private String startDate;
    private String endDate;
    private String type;
    private String visitReportType;
    List<VisitActInfo> list;
    CommonAdapter commonAdapter;

    private ImageView emp_image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.layout_crm_meeting_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any extra missing from the intent comes back as null and is sent as-is in every request.
        lastIntent = getActivity().getIntent();
        orgId = lastIntent.getStringExtra("orgId");
        empId = lastIntent.getStringExtra("empId");
        startDate = lastIntent.getStringExtra("startDate");
        endDate = lastIntent.getStringExtra("endDate");
        type = lastIntent.getStringExtra("type");
        visitReportType = lastIntent.getStringExtra("visitReportType");

        // Only type "0" to "3" set a title, each as "startDate~endDate" plus a visit-kind label.
        // Any other value leaves the header title unchanged.
        if ("0".equals(type)) {
            setHeaderTitle(startDate + "~" + endDate + "(面访)");
        } else if ("1".equals(type)) {
            setHeaderTitle(startDate + "~" + endDate + "(电话)");
        }

        if ("2".equals(type)) {
            setHeaderTitle(startDate + "~" + endDate + "(微信)");
        }

        if ("3".equals(type)) {
            setHeaderTitle(startDate + "~" + endDate + "(邮件)");
        }

        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { // 下拉刷新
                // Clears the filter so that the refreshed first page is unfiltered.
                clearEditText.setText("");
                initData("");

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) { // 上拉加载更多
                try {
                    // The page is advanced before the request, so the callback sees currPage above
                    // 1 and appends instead of replacing.
                    currPage += 1;
                    // Passes the current box text so that later pages keep the same filter as page
                    // 1.
                    loadData(Config.COMMON_NO_CACHE, clearEditText.getText().toString(), orgId, empId, startDate, endDate, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(this.getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(1);

        // Gives the list an empty view, which is shown while the adapter has no rows.
        CommonView.setListEmptyView(listView);

        clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);

        // 根据输入框输入值的改变来过滤搜索
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                LogUtil.d("onTextChanged:" + s.toString());
                // Each keystroke restarts paging from page 1 with the full current text as the
                // search term.
                initData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //设置输入框外面layout的点击事件，隐藏虚拟键盘
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //隐藏虚拟键盘
                clearEditText.clearFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the list still scrolls and item
                // clicks still fire after the keyboard is hidden.
                return false;
            }
        });

        list = new ArrayList<>();
        // The adapter is built over this list; loadData changes its rows only through set, addList
        // and clearAll.
        commonAdapter = new CommonAdapter<VisitActInfo>(getActivity(), list) {
            @Override
            public int getLayoutId(VisitActInfo item) {
                return R.layout.list_visit_report_acc_item;
            }

            @Override
            public void convert(ViewHolder holder, VisitActInfo item) {
                holder.setText(R.id.visitDate, item.getVisitDate());
                holder.setText(R.id.visitTime, item.getSigninDate());
                holder.setText(R.id.visitAcc, item.getVisityActName());
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VisitActInfo item = (VisitActInfo) parent.getItemAtPosition(position);
                // The visit date is already in yyyy-MM-dd form after loading; it is parsed and
                // formatted again to get the "time" extra.
                Date date = DateFormatUtil.parse(item.getVisitDate(),"yyyy-MM-dd");
                // The visit type is passed under the key "VISITTYPE", and the signin time is
                // passed as the HH:mm string shown in the row.
                ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/visitdoctor/visitDoctorDetail")
                        .withString("visitId", item.getVisityId()).withString("time", DateFormatUtil.format(date,"yyyy-MM-dd")
                ).withString("accountid", item.getVisityActId()).withString("VISITTYPE", type).withString("empId", empId).withString("visitReportType", visitReportType).withString("visitDate", item.getVisitDate()).withString("signinTime", item.getSigninDate()).navigation();

            }
        });
        listView.setAdapter(commonAdapter);

        // First load: currPage is still 1 and the search is blank, so a successful response
        // replaces the adapter's empty rows.
        loadData(Config.COMMON_NO_CACHE, "", orgId, empId, startDate, endDate, type);
        setLastUpdateTime();
    }

    /**
     * Must run before any fresh query: without resetting mLastPage, loadData would return early
     * after any earlier empty page.
     */
    private void initData(String search) {
        currPage = 1;
        mLastPage = false;
        // 代表还有更多数据
        mPullListView.setHasMoreData(true);
        try {
            loadData(Config.COMMON_NO_CACHE, search, orgId, empId, startDate, endDate, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    // 格式化时间
    private String formatDateTime(long time) {
        // A zero timestamp yields an empty label. The current clock time passed by
        // setLastUpdateTime is never zero in practice.
        if (0 == time) {
            return "";
        }
        // Month-day and 24-hour time with no year; a moment at 14:05 on the ninth of March gives
        // "03-09 14:05".
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }

    /**
     * 加载数据
     *
     * @param cacheTime 缓存时间
     * @param search    搜索
     */
    public void loadData(Long cacheTime, final String search, String orgId, final String empId, String startDate, final String endDate, final String type) {
        // Stops at the last page already found and turns off further pull-up loading; no request
        // is sent and the loading dialog is not shown.
        if (mLastPage) {
            mPullListView.setHasMoreData(false);
            return;
        }
        CacheAsyncHttpClient httpclient = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            // Fixed page size of 20 rows, sent as "ps", with the page number sent as "pn".
            params.put("ps", String.valueOf(20));
            params.put("pn", String.valueOf(currPage));
            params.put("search", search);
            params.put("orgId", orgId);
            params.put("empId", empId);
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            params.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String url = Config.getUrlHost() + "/api/visit/list/acc";

        // cacheTime is handed to the caching client. Every call in this class passes
        // Config.COMMON_NO_CACHE.
        httpclient.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading("加载中，请稍后...");

            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs once the request completes, so the loading dialog shown in onStart is
                // dismissed.
                hideLoading();
            }

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    // Decoded with the platform default charset.
                    String str = new String(responseBody);
                    LogUtil.d("result:" + str);
                    JSONObject json = new JSONObject(str);
                    // getLong and getString throw if "code" or "message" is absent. The catch
                    // below then skips the rows, but the finally block still runs.
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        JSONArray result = json.getJSONArray("data");

                        // A non-blank search clears page 1 before the empty-page check. A search
                        // with no matches therefore leaves the list empty rather than still
                        // showing the earlier rows.
                        if (!StringUtil.isBlank(search) && currPage == 1) {
                            commonAdapter.clearAll();
                        }

                        // An empty page marks the end of the data, so later pull-ups do nothing
                        // until initData. With a blank search on page 1 the earlier rows remain,
                        // because clearAll only runs for a non-blank search.
                        if (result.length() == 0) {
                            mLastPage = true;
                            return;
                        }

                        final List<VisitActInfo> listData = new ArrayList<>();

                        for (int i = 0; i < result.length(); i++) {
                            // Server keys are upper-case column names; optString returns "" for a
                            // missing key instead of throwing.
                            JSONObject res = result.optJSONObject(i);

                            VisitActInfo visitActInfo = new VisitActInfo();
                            visitActInfo.setVisityId(res.optString("WEEKLYACTIVITYDETAILID"));
                            visitActInfo.setVisityActId(res.optString("ACCOUNTID"));
                            visitActInfo.setVisityActName(res.optString("ACCOUNTNAME"));
                            // The signin timestamp is reduced to its clock time, so a value whose
                            // time part is 09:30 is stored as "09:30". Only this field also goes
                            // through StringUtils.filteEmpty.
                            visitActInfo.setSigninDate(StringUtils.filteEmpty(DateFormatUtil.format(DateFormatUtil.parse(res.optString("SIGNINDATE"),"yyyy-MM-dd HH:mm"),"HH:mm")));
                            visitActInfo.setSignoutDate(DateFormatUtil.format(DateFormatUtil.parse(res.optString("SIGNOUTDATE"),"yyyy-MM-dd HH:mm"),"HH:mm"));
                            // Start, end and visit dates are parsed and formatted with the same
                            // yyyy-MM-dd pattern.
                            visitActInfo.setStartTime(DateFormatUtil.format(DateFormatUtil.parse(res.optString("STARTTIME"),"yyyy-MM-dd"),"yyyy-MM-dd"));
                            visitActInfo.setEndTime(DateFormatUtil.format(DateFormatUtil.parse(res.optString("ENDTIME"),"yyyy-MM-dd"),"yyyy-MM-dd"));
                            visitActInfo.setVisitDate(DateFormatUtil.format(DateFormatUtil.parse(res.optString("VISITDATE"),"yyyy-MM-dd"),"yyyy-MM-dd"));
                            listData.add(visitActInfo);
                        }

                        // The adapter is changed only inside this Runnable, which runs on the UI
                        // thread. currPage is read when the Runnable runs, not when the response
                        // arrived.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: the first pull-up makes currPage 2, so its 20 rows are
                                // appended after page 1; any reload through initData or the first
                                // load replaces them.
                                if (currPage == 1) {
                                    commonAdapter.set(listData);
                                } else {
                                    commonAdapter.addList(listData);
                                }
                            }
                        });


                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs on success, on a non-200 code, on a parse exception
                    // and on the empty-page return. It therefore always updates the label and
                    // stops both refresh indicators.
                    setLastUpdateTime();
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }
        }, cacheTime);
    }
}
