/*
 * Shows a paged table of visit counts per employee for one organization, an optional unit and a
 * chosen year and month, headed by a bold row of column titles. On start it fetches the
 * organization list, takes the first organization as orgId and then loads page 1. The conditions
 * dialog changes the organization and unit, and the date row changes the month; both restart from
 * page 1. Pull-down restarts paging, and pull-up asks for the next page of 20 until a page comes
 * back empty. orgId, orgUnitId, year, month, currPage and mLastPage are shared fields read by
 * every load, so they must be set before initData or loadData runs.
 */
package com.ralrito.crm.fragment.main.crm.visitreport;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.android.core.lib.widget.date.DateTimeDialogOnlyYMD;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.SpinnerSelectListDialog;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.entity.OrgVisitReportInfo;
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

@Route(path = "/ralrito/fragment/crm/visitreport/orgVisit")
public class OrgVisitFragment extends BaseFragment {

    /**
     * Inflates the layout without a parent; its views are looked up later in onActivityCreated
     * through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return LayoutInflater.from(getActivity()).inflate(R.layout.layout_crm_org_visit_head, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("组织拜访");
        setRightText("条件");

        // visitReportType is read from the hosting activity's intent, not from fragment arguments,
        // and is only passed on when an employee row is opened.
        lastIntent = getActivity().getIntent();

        selectDate = (TextView) getView().findViewById(R.id.selectDate);
        selectDateRow = (RelativeLayout) getView().findViewById(R.id.selectDateRow);
        // Both default to the current date; "MM" keeps the leading zero, so March is "03", and the
        // same pair is shown in the date row and sent with every page request.
        year = DateFormatUtil.format(DateFormatUtil.getCurrDate(), "yyyy");
        month = DateFormatUtil.format(DateFormatUtil.getCurrDate(), "MM");
        selectDate.setText(year + "年" + month + "月");

        visitReportType = lastIntent.getStringExtra("visitReportType");

        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        // Pull-down goes through initData so that currPage and mLastPage are reset; pull-up keeps
        // the current filters and asks for the next page.
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                initData("");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    // currPage is raised before loadData and never lowered again, even when
                    // loadData skips the request because mLastPage is already true.
                    currPage += 1;
                    loadData(Config.COMMON_NO_CACHE,orgId,orgUnitId,year,month);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Pull-up must be enabled here; otherwise only page 1 could ever be shown.
        mPullListView.setPullLoadEnabled(true);

        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(1);
        CommonView.setListEmptyView(listView);

        list = new ArrayList<>();

        // Every row, including the title row, uses the same item layout; the title row is told
        // apart only by its empty empId.
        commonAdapter = new CommonAdapter<OrgVisitReportInfo>(getActivity(), list) {
            @Override
            public int getLayoutId(OrgVisitReportInfo orgVisitReportInfo) {

                return R.layout.layout_org_visit_report_item;
            }

            @Override
            public void convert(ViewHolder holder, OrgVisitReportInfo item) {

                // the header row has no employee id: show it bold and not clickable
                if (StringUtil.empty(item.getEmpId())) {
                    holder.getView(R.id.orgVisit_row).setEnabled(false);
                    holder.getView(R.id.orgVisit_row).setClickable(false);
                    TextView departmentName = holder.getView(R.id.departmentName);
                    departmentName.getPaint().setFakeBoldText(true);

                    TextView empName = holder.getView(R.id.empName);
                    empName.getPaint().setFakeBoldText(true);

                    TextView interviewCount = holder.getView(R.id.interviewCount);
                    interviewCount.getPaint().setFakeBoldText(true);

                    TextView phoneCount = holder.getView(R.id.phoneCount);
                    phoneCount.getPaint().setFakeBoldText(true);

                    TextView wechatCount = holder.getView(R.id.wechatCount);
                    wechatCount.getPaint().setFakeBoldText(true);

                    TextView emailCount = holder.getView(R.id.emailCount);
                    emailCount.getPaint().setFakeBoldText(true);

                    TextView totaleCount = holder.getView(R.id.totaleCount);
                    totaleCount.getPaint().setFakeBoldText(true);

                }

                // Set for every row: the column captions from loadData for the title row, and the
                // server's strings for employee rows.
                holder.setText(R.id.departmentName, item.getOrgUnitName());
                holder.setText(R.id.empName, item.getEmpName());
                holder.setText(R.id.interviewCount, item.getInterview());
                holder.setText(R.id.phoneCount, item.getPhone());
                holder.setText(R.id.wechatCount, item.getWechat());
                holder.setText(R.id.emailCount, item.getEmail());
                holder.setText(R.id.totaleCount, item.getTitleCount());
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrgVisitReportInfo item = (OrgVisitReportInfo)parent.getItemAtPosition(position);
                //头部分不处理
                if(StringUtil.empty(item.getEmpId())){
                }
                else{
                    // Opens the myVisit route for the tapped employee, with the name as header
                    // title and this screen's visitReportType passed on unchanged.
                    ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/crm/visitreport/myVisit")
                            .withString("headerTitle", item.getEmpName())
                            .withString("empId", item.getEmpId())
                            .withString("visitReportType", visitReportType).navigation();
                }
            }
        });
        listView.setAdapter(commonAdapter);


        selectDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormatUtil.parse(year + "." + month, "yyyy.MM");
                // The dialog returns a full Date; only its year and month are kept, as "yyyy" and
                // "MM" strings, and initData then reloads from page 1 for that month.
                DateTimeDialogOnlyYMD dataYmd = new DateTimeDialogOnlyYMD(getActivity(), new DateTimeDialogOnlyYMD.MyOnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        year = DateFormatUtil.format(date, "yyyy");
                        month = DateFormatUtil.format(date, "MM");
                        selectDate.setText(year + "年" + month + "月");
                        initData("");

                    }
                }, false, true, true);
                dataYmd.show();

            }
        });

        // Called while orgId is still empty, so it requests the organization list; its success
        // handler picks the first organization and makes the screen's first data request.
        loadOrgData(orgId);


        // Fills the last-updated label with the current time before any response arrives.
        setLastUpdateTime();
    }

    /**
     * Restarts paging for the current filters: page 1, mLastPage cleared and pull-up re-enabled
     * before the request, so a list that had reached its end can page again.
     */
    private void initData(final String search) {
        currPage = 1;
        mLastPage = false;
        mPullListView.setHasMoreData(true);
        try {

            loadData(Config.COMMON_NO_CACHE,orgId,orgUnitId,year,month);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Opens the conditions dialog over listOne, which holds one organization row and one unit row.
     * Choices reach orgId and orgUnitId only when confirm is pressed, and then page 1 is reloaded.
     */
    @Override
    protected void onRightPressed() {
        super.onRightPressed();
        // Reloads orgUnitList for the current organization in the background so the unit drop-down
        // can be filled; the dialog is shown at once without waiting for that response.
        if (!StringUtil.empty(orgId)) {
            loadOrgData(orgId);
        }
        final SpinnerSelectListDialog orgDialog = new SpinnerSelectListDialog(getActivity(), listOne);
        orgDialog.setOnDialogItemClickListener(new SpinnerSelectListDialog.OnDialogItemClickListener() {
            @Override
            public void onItemClick(final View view, int position, long id) {
                if (view.getId() == R.id.cancel_button) {
                    orgDialog.dismiss();
                } else if (view.getId() == R.id.confirm_button) {
                    // Each confirmed model sets orgId or orgUnitId according to its objType. An
                    // empty list leaves both unchanged and skips the reload, but the dialog is
                    // still dismissed.
                    List<Model> list = orgDialog.getModelList();
                    if (list.size() > 0) {

                        for (final Model m : list) {
                            if ("org".equals(m.getObjType())) {
                                orgId = m.getObjId();
                            } else if ("unit".equals(m.getObjType())) {
                                orgUnitId = m.getObjId();
                            }
                        }

                        initData("");


                    }
                    orgDialog.dismiss();
                } else {
                    // Any other click is on one of listOne's rows; position is used as an index
                    // into listOne, the list the dialog was built from.
                    final Model mod = listOne.get(position);
                    if ("org".equals(mod.getObjType())) {
                        // With no organizations loaded, a toast is shown and no drop-down opens.
                        if (orgList.size() == 0) {
                            ToastUtil.showToast(getActivity(), "组织数据为空");
                            return;
                        }
                        orgDialog.showDropDown(view.findViewById(R.id.selectItem), orgList);
                        orgDialog.setOnDialogItemSelectClickListener(new SpinnerSelectListDialog.OnDialogItemSelectClickListener() {
                            @Override
                            public void onItemSelectClick(AdapterView<?> parent, View itemView, int position, long id) {
                                Model model = (Model) parent.getItemAtPosition(position);
                                // Picking a new org reloads its units. The "org" entry in listOne
                                // is overwritten in place so that confirm reads the new id, and
                                // the "unit" entry goes back to all units of the new org.
                                loadOrgData(model.getObjId());
                                ((TextView) view.findViewById(R.id.layout_custom_dialog_item_name)).setText(model.getObjName());
                                for (Model m : listOne) {
                                    if ("org".equals(m.getObjType())) {
                                        m.setObjId(model.getObjId());
                                        m.setObjName(model.getObjName());
                                        m.setObjType(model.getObjType());
                                    } else if ("unit".equals(m.getObjType())) {
                                        m.setObjId("");
                                        m.setObjName("组织单元");
                                    }
                                }
                                ((ListView) orgDialog.findViewById(R.id.widgets_spinner_list)).invalidateViews();
                            }
                        });
                    }
                    // The unit drop-down lists orgUnitList, whose first entry has an empty id;
                    // choosing that entry writes the empty id into listOne's unit row.
                    if ("unit".equals(mod.getObjType())) {
                        if (orgUnitList.size() == 0) {
                            ToastUtil.showToast(getActivity(), "组织单元数据为空");
                            return;
                        } else {
                            orgDialog.showDropDown(view.findViewById(R.id.selectItem), orgUnitList);
                            orgDialog.setOnDialogItemSelectClickListener(new SpinnerSelectListDialog.OnDialogItemSelectClickListener() {
                                @Override
                                public void onItemSelectClick(AdapterView<?> parent, View itemView, int position, long id) {
                                    Model model = (Model) parent.getItemAtPosition(position);
                                    ((TextView) view.findViewById(R.id.layout_custom_dialog_item_name)).setText(model.getObjName());
                                    // Only listOne's unit row changes here; orgUnitId itself stays
                                    // unchanged until confirm.
                                    for (Model m : listOne) {
                                        if ("unit".equals(m.getObjType())) {
                                            m.setObjId(model.getObjId());
                                            m.setObjName(model.getObjName());
                                            m.setObjType(model.getObjType());
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        orgDialog.show();
    }


    /**
     * Makes one of two requests, depending on whether the orgId argument is empty. With an id it
     * fetches that organization's units into orgUnitList; without one it fetches all organizations
     * into orgList and then calls loadDialogMainData. The argument shadows the orgId field, so the
     * field is not changed here.
     */
    private void loadOrgData(final String orgId) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();

        String url = "";

        try {
            if (!StringUtils.isEmpty(orgId)) {
                params.put("orgId", orgId);
                url = "/api/orgs/allUnitByOrg";
            } else {
                url = "/api/orgs";
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a body whose code is 200 changes a list; any other code leaves both lists as they
        // were. The finally block ends both pull states and updates the label either way.
        client.postCache(Config.getUrlHost() + url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        if (!StringUtils.isEmpty(orgId)) {

                            // The unit list is rebuilt on each load: an entry with an empty id
                            // comes first, then one entry per ORGUNITID/ORGUNITNAME item, so a
                            // successful load never leaves it empty.
                            orgUnitList.clear();
                            Model allUnits = new Model();
                            allUnits.setObjId("");
                            allUnits.setObjName("全部");
                            allUnits.setObjType("unit");
                            orgUnitList.add(allUnits);
                            JSONArray unitArray = json.optJSONArray("data");
                            if (unitArray != null) {
                                for (int i = 0; i < unitArray.length(); i++) {
                                    JSONObject item = unitArray.getJSONObject(i);
                                    Model org = new Model();
                                    org.setObjId(item.optString("ORGUNITID"));
                                    org.setObjName(item.optString("ORGUNITNAME"));
                                    org.setObjType("unit");
                                    orgUnitList.add(org);
                                }
                            }
                        } else {
                            orgList.clear();
                            // Here data is an object whose orgs array holds ORGID and SHORTNAME;
                            // if that array is missing, orgList stays empty and loadDialogMainData
                            // does nothing.
                            JSONObject orgs = json.getJSONObject("data");
                            JSONArray orgArray = orgs.optJSONArray("orgs");
                            if (orgArray != null) {
                                for (int i = 0; i < orgArray.length(); i++) {
                                    JSONObject item = orgArray.getJSONObject(i);
                                    Model org = new Model();
                                    org.setObjId(item.optString("ORGID"));
                                    org.setObjName(item.optString("SHORTNAME"));
                                    org.setObjType("org");
                                    orgList.add(org);

                                }
                            }
                            loadDialogMainData();
                        }


                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only the pull-down state is ended; the label is not updated.
                mPullListView.onPullDownRefreshComplete();
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Builds listOne from the loaded organizations and loads page 1 for the first one. The loop
     * adds a row only for index 0, so listOne ends with two rows: the first organization, which
     * also becomes orgId, and a unit row with an empty id. With orgList empty, listOne is left as
     * it was and no data request is sent.
     */
    public void loadDialogMainData() {
        if (orgList.size() > 0) {
            listOne.clear();
            for (int x = 0; x < orgList.size(); x++) {
                //默认选中第一个item id作为参数查询数据
                if (x == 0) {

                    Model item = orgList.get(0);
                    Model model = new Model();
                    orgId = item.getObjId();
                    model.setObjId(item.getObjId());
                    model.setObjName(item.getObjName());
                    model.setObjType("org");
                    model.setObjTypeName("组织");
                    listOne.add(model);
                }
            }
            // The unit row starts with an empty id, so it adds no unit choice until the user picks
            // one in the drop-down.
            Model model = new Model();
            model.setObjId("");
            model.setObjName("组织单元");
            model.setObjTypeName("组织单元");
            model.setObjType("unit");
            listOne.add(model);

            // Uses the current orgUnitId, which is still empty on the first load.
            loadData(Config.COMMON_NO_CACHE, orgId, orgUnitId, year, month);
        }
    }

    /**
     * Sends one page request for the given filters unless mLastPage is set; in that case it only
     * tells the list there is no more data. Filters come in as arguments, but paging reads the
     * currPage and mLastPage fields.
     */
    public void loadData(Long cacheTime, final String orgId, String orgUnitId, final String year, String month) {
        if (mLastPage) {
            mPullListView.setHasMoreData(false);
        } else {

            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();
            try {
                // pn is the 1-based currPage, and ps is fixed at 20.
                params.put("pn", String.valueOf(currPage));
                params.put("ps", String.valueOf(20));
                params.put("orgId", orgId);
                params.put("orgUnitId", orgUnitId);
                params.put("year", year);
                params.put("month", month);
            } catch (Exception e) {
                e.printStackTrace();
            }
            client.postCache(Config.getUrlHost() + "/api/visit/orgVisit", params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The loading indicator shown here is hidden in onFinish.
                    showLoading("加载中，请稍后...");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideLoading();
                }

                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onCustomSuccess(statusCode, headers, responseBody);
                    try {
                        String result = new String(responseBody);
                        LogUtil.d("result:" + result);
                        JSONObject json = new JSONObject(result);
                        long code = json.getLong("code");
                        json.getString("message");
                        if (code == 200) {
                            final List<OrgVisitReportInfo> listData = new ArrayList<>();
                            JSONArray arr = json.getJSONArray("data");
                            // A page counts as the last only when it comes back empty. After a
                            // short page, for example 7 rows, one more pull-up still sends a
                            // request; only when a page returns 0 rows is mLastPage set and
                            // further pull-ups stop sending requests.
                            mLastPage = arr.length() == 0;


                            // column title row
                            OrgVisitReportInfo ov = new OrgVisitReportInfo();
                            ov.setEmpName("姓名");
                            ov.setOrgUnitName("部门");
                            ov.setInterview("面访");
                            ov.setPhone("电话");
                            ov.setWechat("微信");
                            ov.setEmail("邮件");
                            ov.setTitleCount("合计");

                            // The title row goes only at the head of page 1, so a page 1 with 20
                            // employees gives 21 adapter items, and each later page adds only its
                            // employees.
                            if (currPage == 1) {
                                listData.add(ov);
                            }
                            for (int n = 0; n < arr.length(); n++) {
                                JSONObject item = arr.optJSONObject(n);
                                OrgVisitReportInfo ovr = new OrgVisitReportInfo();

                                ovr.setEmpId(item.optString("EMPID"));
                                ovr.setEmpName(item.optString("EMPNAME"));
                                ovr.setOrgUnitId(item.optString("ORGUNITID"));
                                ovr.setOrgUnitName(item.optString("ORGUNITNAME"));
                                ovr.setInterview(item.optString("interview"));
                                ovr.setPhone(item.optString("phone"));
                                ovr.setWechat(item.optString("wechat"));
                                ovr.setEmail(item.optString("email"));
                                ovr.setTitleCount(item.optString("count"));
                                listData.add(ovr);
                            }

                            // Adapter changes run on the UI thread: page 1 replaces the whole
                            // list, and later pages are appended to it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs after a 200 code, any other code or a parse error, so once
                        // onCustomSuccess runs, the pull indicators are always closed.
                        setLastUpdateTime();
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                    }
                }
            }, cacheTime);
        }
    }

    /**
     * Sets the pull list's last-updated label to the current time, formatted by formatDateTime.
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /**
     * Formats a millisecond time as two-digit month-day and 24-hour hour:minute; a time of 0 gives
     * an empty string.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }


    private Intent lastIntent;
    private PullToRefreshListView mPullListView;
    private ListView listView;

    /**
     * The first list handed to commonAdapter; later pages go through the adapter's set and
     * addList.
     */
    List<OrgVisitReportInfo> list;
    CommonAdapter  commonAdapter;
    /**
     * Reset to 1 by initData and raised by pull-up; loadData adds the title row only while it is
     * 1.
     */
    private int currPage = 1;//当前第几页
    private boolean mLastPage = false;//是否是最后一页
    /**
     * Both start empty. orgId is filled by loadDialogMainData or by the dialog, and orgUnitId only
     * by the dialog; empty values are still sent as request parameters.
     */
    private String orgId="";
    private String orgUnitId="";

    private String visitReportType;
    /**
     * A four-digit year and a two-digit month, set from the current date and then from the date
     * dialog.
     */
    private String year="";
    private String month="";
    private  TextView selectDate;
    private RelativeLayout selectDateRow;
    /**
     * The dialog's top rows, one with objType "org" and one with "unit"; the confirm and drop-down
     * handlers find them by objType, not by position.
     */
    final List<Model> listOne = new ArrayList<>();
    /**
     * Organizations from /api/orgs, offered in the organization drop-down.
     */
    List<Model> orgList = new ArrayList<>();
    /**
     * Units of one organization from /api/orgs/allUnitByOrg, headed by an entry with an empty id;
     * empty until the first unit load succeeds.
     */
    List<Model> orgUnitList = new ArrayList<>();
}
