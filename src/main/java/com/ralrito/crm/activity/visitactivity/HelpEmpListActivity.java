/*
 * Shows a pull-to-refresh list of employees fetched from the addHelper endpoint, where tapping a
 * row toggles its check flag and the search box filters the adapter. Employees handed in through
 * the "empList" extra come up pre-checked wherever their empId matches a fetched row. The back
 * button returns the checked rows under "empList" with result code 100020. The find button opens
 * the detail route with the checked rows, and when that screen answers with 100020, its
 * "helpEmpDetail" list is forwarded as this screen's result instead. The launching intent doubles
 * as the result intent, and currPage and endData carry paging state between pull-down and pull-up
 * loads.
 */
package com.ralrito.crm.activity.visitactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.HelpEmpCheckBoxAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.HelpEmpInfo;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ARouter registers this activity under this path, so callers open it by route string rather than
 * by class.
 */
@Route(path = "/ralrito/crm/Visitativity/helpEmpList")

public class HelpEmpListActivity extends IBaseActivity {
    private TextView commonHeaderLeftText;
    private ImageView commonBackButonimg;
    private ListView listView;
    private PullToRefreshListView mPullListView;
    private HelpEmpCheckBoxAdapter helpListAdapter;
    /**
     * Static, so these views are reachable without an instance; each onCreate overwrites them with
     * the newest instance's views.
     */
    public static ImageView select_emp_img1;
    public static ImageView select_emp_img2;
    public static ImageView select_emp_img3;
    private ClearEditText con_search;
    /**
     * Static for the same reason as the images above, and likewise reassigned in every onCreate.
     */
    public static  Button findEmpList ;
    /**
     * The launching intent, reused as the result intent so any extras the caller put in travel
     * back alongside "empList".
     */
    private Intent empListIntent;
    /**
     * Request code for the detail screen; onActivityResult only acts when it sees this code again.
     */
    int REQUESET_HELP_EMP_LIST=10032;
    /**
     * Page sent as "pn" on pull-up; reset to 1 by every pull-down and incremented after each
     * pull-up request is built.
     */
    private int currPage = 1;
    private int pageSize = 10;
    /**
     * When true, pull-up sends no request and only marks the list as having no more data;
     * pull-down clears it.
     */
    boolean endData=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.visit_helpemp_list);
        super.onCreate(savedInstanceState);
        CommonView.setHeaderTitle(HelpEmpListActivity.this, getResources().getString(R.string.visit_help_emp));
        commonHeaderLeftText= (TextView) findViewById(R.id.id_common_header_left_text);
        commonHeaderLeftText.setVisibility(View.VISIBLE);
        commonBackButonimg= (ImageView) findViewById(R.id.id_common_header_left_img);
        commonBackButonimg.setImageResource(R.drawable.common_return);
        // commonBackButon is not declared in this class and comes from IBaseActivity; its click
        // handler below returns the selection.
        commonBackButon.setVisibility(View.VISIBLE);
        findEmpList= (Button) findViewById(R.id.findEmpList);
        select_emp_img1= (ImageView) findViewById(R.id.select_emp_img1);
        select_emp_img2= (ImageView) findViewById(R.id.select_emp_img2);
        select_emp_img3= (ImageView) findViewById(R.id.select_emp_img3);
        empListIntent = getIntent();
        // The caller's earlier selection, read once here and captured by both load methods. Every
        // refresh therefore re-marks rows from this same starting list, not from checks the user
        // has changed since.
        final ArrayList<HelpEmpInfo> helpEmpList = (ArrayList<HelpEmpInfo>) getIntent().getSerializableExtra("empList");
        mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            /**
             * 下拉刷新：
             */
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPullDownDynamicList(helpEmpList);
            }

            /**
             * 上拉加载更多
             */
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPullUpDynamicList(helpEmpList);

            }
        });

        // Allows the pull-up gesture, which triggers loadPullUpDynamicList.
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        //cacheColorHint
        listView.setCacheColorHint(getApplicationContext().getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        // The adapter is attached before the first load so the response can push its rows into it.
        helpListAdapter = new HelpEmpCheckBoxAdapter(mActivity);
        listView.setAdapter(helpListAdapter);
        // First load runs at once, without waiting for a user gesture.
        loadPullDownDynamicList(helpEmpList);
        CommonView.setListEmptyView(listView);
        //设置item监听（列表点击事件）
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                HelpEmpInfo helpEmp = (HelpEmpInfo) parent.getItemAtPosition(position);    //此处为列表对应的实体对象
                boolean checked = helpEmp.isCheck();    //获取CheckBox的值

                try {
                    // The flag lives on the entity object itself, so the back and find handlers
                    // can read it straight from getData.
                    helpEmp.setCheck(!checked); //将CheckBox的值设置为其所对应的相反值
                    helpListAdapter.notifyDataSetChanged();     //提示ListView对集合内容已更改并要求重新刷新
                    // Exceptions from the adapter refresh are printed and swallowed, so the toggle
                    // itself still stands.
                    helpListAdapter.refreshFooterPersonList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        commonBackButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects only the checked rows; if nothing is checked, an empty list is returned
                // rather than null.
                List<HelpEmpInfo> list = helpListAdapter.getData();
                List<HelpEmpInfo> result = new ArrayList<HelpEmpInfo>();
                for (HelpEmpInfo se : list) {
                    if (se.isCheck()) {
                        result.add(se);
                    }
                }
                // The cast works because the collected list is an ArrayList, which is
                // Serializable.
                empListIntent.putExtra("empList", (Serializable) result);
                // 100020 is also the code this activity expects back from the detail screen in
                // onActivityResult.
                HelpEmpListActivity.this.setResult(100020, empListIntent);
                HelpEmpListActivity.this.finish();

            }
        });
        findEmpList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<HelpEmpInfo> list = helpListAdapter.getData();
                List<HelpEmpInfo> result = new ArrayList<HelpEmpInfo>();
                for (HelpEmpInfo se : list) {
                    if (se.isCheck()) {
                        result.add(se);
                    }
                }
                // Navigating with a request code makes the detail screen's answer arrive in
                // onActivityResult with REQUESET_HELP_EMP_LIST.
                ARouterUtil.build("/ralrito/crm/Visitativity/helpEmpDetailList").withString("edit","0").withSerializable("helpEmpList",(Serializable)result).navigation(mActivity, REQUESET_HELP_EMP_LIST);
            }
        });

        con_search = (ClearEditText) findViewById(R.id.con_search);
        con_search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-runs the adapter's filter with the full current text, so
                // clearing the box passes an empty sequence.
                helpListAdapter.getFilter().filter(s);

            }

            public void afterTextChanged(Editable s) {
            }
        });
        con_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both branches call getFocus, so focus is reapplied whether the field gains or
                // loses it.
                if (hasFocus == true) {
                    FocusUtil.getFocus(con_search);
                } else {
                    FocusUtil.getFocus(con_search);
                }

            }
        });

        con_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.con_search:
                        EditText et = ((EditText) v);
                        // Focus is only forced when the cursor is hidden, so taps on a field that
                        // is already being edited change nothing.
                        if (!et.isCursorVisible())
                            FocusUtil.getFocus(et);
                        break;
                    default:
                        break;
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold: the detail request code, result code 100020 and
        // non-empty data. The detail screen's list then replaces this screen's checks, and the
        // activity finishes at once so the caller sees the edited list.
        if(requestCode==REQUESET_HELP_EMP_LIST && resultCode==100020 && StringUtil.notEmpty(data)){
            ArrayList<HelpEmpInfo> empList = (ArrayList<HelpEmpInfo>)data.getSerializableExtra("helpEmpDetail");
            empListIntent.putExtra("empList",empList);
            HelpEmpListActivity.this.setResult(100020, empListIntent);
            HelpEmpListActivity.this.finish();
        }
    }

    private void setLastUpdateTime() {
        // Stamps the pull header with the time of the latest load attempt.
        String text = FocusUtil.formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);

    }

    /**
     * 初始化列表和刷新
     */
    private void loadPullDownDynamicList(final ArrayList<HelpEmpInfo> helpEmpList) {

        // A pull-down restarts the list, so the page and the end-of-data flag are reset and more
        // data is allowed again before the request is sent.
        currPage=1;
        endData=false;
        // Stops any pull-up indicator still showing, because the fresh first page supersedes
        // whatever that load was fetching.
        mPullListView.onPullUpRefreshComplete();
        mPullListView.setHasMoreData(true);
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        // No "pn" or "ps" is sent here, unlike pull-up, so this request always asks for the
        // unpaged default.
        RequestParams params = new CustomRequestParams();
        client.getCache(Config.getUrlHost() + "/api/activity/addHelper", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    // Decodes the body with the platform default charset.
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);
                    final JSONObject json = new JSONObject(result);
                    // getJSONObject, getLong and getString throw when a key is missing; the catch
                    // prints the error and the finally block still ends the refresh.
                    JSONObject data = json.getJSONObject("data");
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    // Only code 200 is processed; any other code leaves the list unchanged, though
                    // the indicators are still stopped.
                    if(code==200){
                        JSONArray arr = data.optJSONArray("empList");
                        // A missing empList array also leaves the adapter holding its previous
                        // rows.
                        if(arr != null){
                            final List<HelpEmpInfo> empList=new ArrayList<HelpEmpInfo>();
                            for(int j=0; j < arr.length();j++){
                                JSONObject item= arr.optJSONObject(j);
                                HelpEmpInfo helpEmp = new HelpEmpInfo();
                                // optString yields an empty string for an absent key, so missing
                                // fields become "" rather than null.
                                helpEmp.setEmpId(item.optString("EMPID"));
                                helpEmp.setEmpName(item.optString("FULLNAME"));
                                helpEmp.setOrgId(item.optString("ORGID"));
                                helpEmp.setOrgName(item.optString("ORGNAME"));
                                helpEmp.setOrgUnitId(item.optString("ORGUNITID"));
                                helpEmp.setOrgUnitName(item.optString("ORGUNITNAME"));
                                helpEmp.setPositionId(item.optString("POSITIONID"));
                                helpEmp.setPositionName(item.optString("POSITIONNAME"));
                                helpEmp.setAVATAR(item.optString("AVATAR"));
                                LogUtil.d("helpEmpList==" + String.valueOf(helpEmpList));
                                LogUtil.d("helpEmpList==1" + helpEmpList.contains(item.optString("EMPID")));
                                LogUtil.d("helpEmpList==2" + item.optString("EMPID"));
                                // Matches by empId with no early exit. For example, if the caller
                                // passed employees E1 and E2 and the response holds E1, E2 and E3,
                                // the first two rows come up checked and E3 does not.
                                for (HelpEmpInfo hm : helpEmpList) {
                                    if (hm.getEmpId().equals(item.optString("EMPID"))) {
                                        helpEmp.setCheck(true);
                                    }
                                }

                                empList.add(helpEmp);
                            }

                            // The row list is built in the response callback, and the adapter is
                            // only touched inside this UI-thread runnable.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    helpListAdapter.setAdapterData(empList);
                                    // Reattaching the adapter makes the ListView rebuild its rows
                                    // from the newly set data.
                                    listView.setAdapter(helpListAdapter);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The finally block ends both the pull-down and pull-up indicators whether
                    // parsing succeeded or failed.
                    setLastUpdateTime();
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }
            @Override
            public void onStart() {}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a network failure only the pull-down indicator is ended, and the last-updated
                // label is not changed.
                mPullListView.onPullDownRefreshComplete();
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Requests the next page when the list is pulled up, using currPage and pageSize as "pn" and
     * "ps".
     */
    private void loadPullUpDynamicList(final ArrayList<HelpEmpInfo> helpEmpList) {
        // When endData is set, no request is sent and the view is told there is nothing more to
        // load.
        if (endData) {
            mPullListView.setHasMoreData(false);
        } else {
            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();
            // Post-increment sends the current page and then advances it. After a pull-down reset,
            // the first pull-up sends pn=1 and the next sends pn=2, even if the earlier request
            // failed.
            params.put("pn", "" + (currPage++));
            params.put("ps", "" + pageSize);
            client.getCache(Config.getUrlHost() + "/api/activity/addHelper", params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onCustomSuccess(statusCode, headers, responseBody);
                    try {
                        String result = new String(responseBody);
                        LogUtil.d("result:" + result);
                        final JSONObject json = new JSONObject(result);
                        // Same envelope rules as pull-down: missing keys throw into the catch, and
                        // only code 200 builds rows.
                        JSONObject data = json.getJSONObject("data");
                        long code = json.getLong("code");
                        String message = json.getString("message");
                        if (code == 200) {
                            JSONArray arr = data.optJSONArray("empList");
                            if (arr != null) {
                                final List<HelpEmpInfo> empList = new ArrayList<HelpEmpInfo>();
                                for (int j = 0; j < arr.length(); j++) {
                                    JSONObject item = arr.optJSONObject(j);
                                    // Rows built here carry the same fields as pull-down except
                                    // AVATAR, which is not read.
                                    HelpEmpInfo helpEmp = new HelpEmpInfo();
                                    helpEmp.setEmpId(item.optString("EMPID"));
                                    helpEmp.setEmpName(item.optString("FULLNAME"));
                                    helpEmp.setOrgId(item.optString("ORGID"));
                                    helpEmp.setOrgName(item.optString("ORGNAME"));
                                    helpEmp.setOrgUnitId(item.optString("ORGUNITID"));
                                    helpEmp.setOrgUnitName(item.optString("ORGUNITNAME"));
                                    helpEmp.setPositionId(item.optString("POSITIONID"));
                                    helpEmp.setPositionName(item.optString("POSITIONNAME"));
                                    LogUtil.d("helpEmpList==" + String.valueOf(helpEmpList));
                                    LogUtil.d("helpEmpList==1" + helpEmpList.contains(item.optString("EMPID")));
                                    LogUtil.d("helpEmpList==2" + item.optString("EMPID"));

                                    // Pre-checks rows by empId against the caller's list, exactly
                                    // as pull-down does.
                                    for (HelpEmpInfo hm : helpEmpList) {
                                        if (hm.getEmpId().equals(item.optString("EMPID"))) {
                                            helpEmp.setCheck(true);
                                        }
                                    }
                                    empList.add(helpEmp);

                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // The pull-up indicator is always ended here, whether parsing succeeded or
                        // threw.
                        mPullListView.onPullUpRefreshComplete();
                    }
                }

                @Override
                public void onStart() {
                };

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A network failure likewise ends only the pull-up indicator, and currPage
                    // stays advanced.
                    mPullListView.onPullUpRefreshComplete();
                }
            }, Config.COMMON_NO_CACHE);
        }
    }
}
