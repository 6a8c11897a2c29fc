/*
 * Shows one week of visit counts for an organisation and employee as a table. The table has one
 * row per visit type plus a total row, and one column per day. The org and employee ids and a
 * report type come from the host activity's intent. A week calendar supplies the date range: each
 * selected date recomputes startDate and endDate from the calendar manager's week, then calls
 * loadData. loadData posts to the visit count endpoint and rebuilds visitReportList from the
 * reply, and tapping a row opens the weekly detail route with the same filters. The right header
 * button opens a filter dialog whose dropdown loadOrgData fills and whose single condition row
 * loadDialogMainData resets; confirming it changes orgId and reloads.
 */
package com.ralrito.crm.fragment.main.crm.visitreport;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.widget.date.DateTimeDialogOnlyYMD;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.SpinnerSelectListDialog;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.entity.VisitReportInfo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.view.ViewHolder;
import com.ralrito.crm.weekreportcalendar.WeekReportCalendarView;
import com.ralrito.crm.weekreportcalendar.manager.CalendarManager;
import com.ralrito.crm.weekreportcalendar.manager.Day;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a router route so other screens reach it by path; its filters are read from the
 * host activity's intent, not from fragment arguments.
 */
@Route(path = "/ralrito/fragment/crm/visitreport/myVisit")
public class MyVisitFragment extends BaseFragment {

    private JSONObject json;
    private SimpleDateFormat sdf;
    private WeekReportCalendarView calendarView;

    /**
     * Holds the calendar's selected date and visible week; its getWeekDataList supplies the days
     * that set both the request range and the table columns.
     */
    private CalendarManager mManager;
    private String titleTime;
    private Intent lastIntent;
    private PullToRefreshListView mPullListView;
    private ListView listView;

    /**
     * Rows shown by the list adapter: five once a non-empty reply arrives, in the order 面访, 电话,
     * 微信, 邮件, 合计, or none at all.
     */
    List<VisitReportInfo> visitReportList = new ArrayList<VisitReportInfo>();
    /**
     * Days of the selected week; position h in this list is column h of the table, and it stays
     * empty until the calendar reports a date.
     */
    List<Day> mDays = new ArrayList<Day>();
    /**
     * Filters sent with every loadData call. orgId and empId are overwritten from the intent,
     * where getStringExtra gives null for an absent extra; orgId also changes when the filter
     * dialog is confirmed.
     */
    private String orgId = "";
    private String empId = "";
    /**
     * First and last day of the selected week as yyyy-MM-dd strings; they stay empty until a date
     * is selected.
     */
    private String startDate = "";
    private String endDate = "";
    /**
     * Condition rows of the filter dialog; loadDialogMainData resets it to one 组织 row, and the
     * dropdown handler copies the chosen org into that row.
     */
    final List<Model> orgListOne = new ArrayList<Model>();

    /**
     * Dropdown choices for the org condition, rebuilt by loadOrgData with an all-orgs entry with
     * an empty id placed first.
     */
    List<Model> orgList = new ArrayList<Model>();

    /**
     * Passed through unchanged to the detail route; this class does not otherwise read it.
     */
    private String visitReportType;
    private String edit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crm_visit_report_calendar_head, null);//找到图层
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //接收上一页传过来的参数
        String headerTitle = getActivity().getIntent().getStringExtra("headerTitle");
        setHeaderTitle(headerTitle);
        setRightText("条件");

        // Same intent as above, kept so the filter extras can be read from it.
        lastIntent = getActivity().getIntent();
        orgId = lastIntent.getStringExtra("orgId");
        empId = lastIntent.getStringExtra("empId");
        visitReportType = lastIntent.getStringExtra("visitReportType");

        sdf = new SimpleDateFormat("yyyy-MM-dd");
        calendarView = (WeekReportCalendarView) getView().findViewById(R.id.calendar);

        // The calendar runs from today's day and month in the year 100 up to 100 years ahead. It
        // starts in MONTH state, and toggleView below switches it to the other state before
        // populateLayout.
        mManager = new CalendarManager(LocalDate.now(), CalendarManager.State.MONTH, LocalDate.now().withYear(100), LocalDate.now().plusYears(100));

        // Only records the selected date; a month change triggers no reload, only onDateSelected
        // does.
        mManager.setMonthChangeListener(new CalendarManager.OnMonthChangeListener() {
            @Override
            public void monthChange(String headerText, LocalDate mSelected) {
                titleTime = mSelected.toString();
            }
        });

        calendarView.setDateSelectListener(new WeekReportCalendarView.OnDateSelect() {
            @Override
            public void onDateSelected(LocalDate date) {
                titleTime = date.toString();
                // The week comes from the manager, not from date, so the range is the whole week
                // holding the selection: its first entry becomes startDate and its last becomes
                // endDate.
                mDays = mManager.getWeekDataList();
                startDate = mDays.get(0).getDate().toString();
                endDate = mDays.get(mDays.size() - 1).getDate().toString();
                loadData(orgId, empId, startDate, endDate);
            }
        });

        calendarView.setTitleClickListener(new WeekReportCalendarView.OnTitleClickListener() {
            @Override
            public void onTitleClick() {

            }
        });

        // Moves the calendar to today; titleTime is set directly, since this handler issues no
        // request itself.
        getView().findViewById(R.id.btn_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.changeDate(LocalDate.now().toString());
                titleTime = LocalDate.now().toString();
            }
        });

        // Data and manager are attached before toggleView and populateLayout draw the calendar.
        calendarView.setArrayData(json);
        calendarView.init(mManager);
        calendarView.showChinaDay(false);
        mManager.toggleView();
        calendarView.populateLayout();

        mManager.getHeaderText();

        // Replaces the empty title listener set above, so a title tap opens a year-month-day
        // picker whose result moves the calendar the same way the today button does.
        calendarView.setTitleClickListener(new WeekReportCalendarView.OnTitleClickListener() {
            @Override
            public void onTitleClick() {
                DateTimeDialogOnlyYMD dataYmd = new DateTimeDialogOnlyYMD(getActivity(), new DateTimeDialogOnlyYMD.MyOnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        calendarView.changeDate(DateFormatUtil.format(date, "yyyy-MM-dd"));
                        titleTime = DateFormatUtil.format(date, "yyyy-MM-dd");
                    }
                }, false, true, true);
                dataYmd.show();
            }
        });

        // 拜访统计列表
        mPullListView = (PullToRefreshListView) getActivity().findViewById(R.id.pull_refresh);
        // Both pull directions reload the same week with the current filters; nothing is paged, so
        // pull-up only refreshes.
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新
                loadData(orgId, empId, startDate, endDate);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉刷新
                loadData(orgId, empId, startDate, endDate);
            }
        });

        // Enables the pull-up gesture that the listener above handles.
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        if (visitReportList.size() > 0) {
        }

        //报告列表的适配器
        listView.setAdapter(new CommonAdapter<VisitReportInfo>(getActivity(), visitReportList) {
            @Override
            public int getLayoutId(VisitReportInfo item) {
                return R.layout.list_visit_report_item;
            }

            // Fills the name cell and seven day cells, One through Seven matching mDays positions
            // 0 to 6.
            @Override
            public void convert(ViewHolder holder, VisitReportInfo item) {
                holder.setText(R.id.visitRepotType, item.getVisitReportName());
                holder.setText(R.id.visitRepotOne, item.getVisitReportOne());
                holder.setText(R.id.visitRepotTwo, item.getVisitReportTwo());
                holder.setText(R.id.visitRepotThree, item.getVisitReportThree());
                holder.setText(R.id.visitRepotFour, item.getVisitReportFour());
                holder.setText(R.id.visitRepotFive, item.getVisitReportFive());
                holder.setText(R.id.visitRepotSix, item.getVisitReportSix());
                holder.setText(R.id.visitRepotSeven, item.getVisitReportSeven());
            }
        });

        CommonView.setListEmptyView(listView);
        // Row ids are the row indexes set in loadData. Row 4 is the total row and is disabled on
        // tap instead of opening details. Rows 0 to 3 open the weekly detail route with the
        // current filters and the row id as type, which for these rows equals the server's
        // VISITTYPE code.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VisitReportInfo item = (VisitReportInfo) parent.getItemAtPosition(position);
                if ("4".equals(item.getVisitReportId())) {
                    view.setEnabled(false);
                } else {
                    ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/crm/visitreport/weekVisit")
                            .withString("orgId", orgId)
                            .withString("empId", empId)
                            .withString("startDate", startDate)
                            .withString("endDate", endDate)
                            .withString("type",item.getVisitReportId())
                            .withString("visitReportType", visitReportType)
                            .navigation();
                }

            }
        });

        // The calendar has already announced the week it opens on, so this request repeats it.
        // onResume, which follows, sends the same three requests again.
        loadData(orgId, empId, startDate, endDate);
        // The org list fills the dialog dropdown; loadDialogMainData only rebuilds a local row and
        // needs no network.
        loadOrgData();
        loadDialogMainData();//条件筛选
    }

    /**
     * A new dialog is built over orgListOne on each press, so its condition row shows whatever the
     * last dropdown choice copied into it, until loadDialogMainData resets it.
     */
    @Override
    protected void onRightPressed() {
        super.onRightPressed();
        final SpinnerSelectListDialog orgDialog = new SpinnerSelectListDialog(getActivity(), orgListOne);
        orgDialog.setOnDialogItemClickListener(new SpinnerSelectListDialog.OnDialogItemClickListener() {
            @Override
            public void onItemClick(final View itemView, int position, long id) {
                // The dialog routes all its clicks here, and the view id tells cancel, confirm and
                // a condition row apart.
                if (itemView.getId() == R.id.cancel_button) {
                    orgDialog.dismiss();
                } else if (itemView.getId() == R.id.confirm_button) {

                    // Only the first model is used; with an empty list orgId keeps its value and
                    // nothing reloads. The current startDate and endDate are reused, so the same
                    // week is reloaded for the new org.
                    List<Model> lsit = orgDialog.getModelList();
                    if (lsit.size() > 0) {
                        orgId = lsit.get(0).getObjId();
                        loadData(orgId, empId, startDate, endDate);
                    }
                    orgDialog.dismiss();
                } else {
                    // Any other click is a condition row; the dropdown anchored on that row lists
                    // orgList.
                    orgDialog.showDropDown(itemView.findViewById(R.id.selectItem), orgList);
                    orgDialog.setOnDialogItemSelectClickListener(new SpinnerSelectListDialog.OnDialogItemSelectClickListener() {
                        @Override
                        public void onItemSelectClick(AdapterView<?> parent, View view, int position, long id) {
                            Model model = (Model) parent.getItemAtPosition(position);
                            ((TextView) itemView.findViewById(R.id.layout_custom_dialog_item_name)).setText(model.getObjName());
                            // Copies the choice into every condition row, but only when the chosen
                            // model's type is org, which every orgList entry has.
                            for (Model m : orgListOne) {
                                if ("org".equals(model.getObjType())) {
                                    m.setObjId(model.getObjId());
                                    m.setObjName(model.getObjName());
                                    m.setObjType(model.getObjType());
                                }
                            }
                        }
                    });
                }
            }
        });
        orgDialog.show();
    }

    /**
     * On return from the detail screen this refreshes the same week and filters.
     * loadDialogMainData resets the dialog row to 组织, while orgId keeps the last confirmed value.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData(orgId, empId, startDate, endDate);
        loadOrgData();
        loadDialogMainData();
    }

    // 设置刷新时间
    private void setLastUpdateTime() {
        // Called from the finally blocks of both success handlers, so the label shows when the
        // last reply arrived, whether or not it parsed.
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time gives an empty label instead of a formatted epoch.
        if (0 == time) {
            return "";
        }

        // A new formatter is made per call; the pattern keeps only month, day, hours and minutes.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }

    /**
     * 组织下拉框
     */

    private void loadOrgData() {

        // Posts with no parameters and Config.COMMON_NO_CACHE as the cache mode.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        String url = Config.getUrlHost() + "/api/orgs";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers,
                                        byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    // Any other code leaves orgList as it was, and so does a missing code or
                    // message key, which throws and is caught.
                    if (code == 200l) {
                        // Cleared only on success, so a failed reload keeps the previous choices.
                        // The 全部 entry with an empty id goes first.
                        orgList.clear();
                        Model mo = new Model();
                        mo.setObjId("");
                        mo.setObjName("全部");
                        mo.setObjType("org");
                        orgList.add(mo);

                        JSONObject dataJson = json.getJSONObject("data");
                        // optJSONArray returns null when orgs is absent or not an array, which
                        // leaves only 全部.
                        JSONArray orgArray = dataJson.optJSONArray("orgs");
                        if (orgArray != null) {
                            for (int i = 0; i < orgArray.length(); i++) {
                                JSONObject detail = orgArray.getJSONObject(i);
                                Model org = new Model();
                                // optString gives an empty string for a missing field instead of
                                // throwing.
                                org.setObjId(detail.optString("ORGID"));
                                org.setObjName(detail.optString("SHORTNAME"));
                                org.setObjType("org");
                                orgList.add(org);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Both refresh indicators are completed because either pull direction may have
                    // started this load along with the table request.
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                mPullListView.onPullDownRefreshComplete();
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * 条件筛选
     */
    public void loadDialogMainData() {

        // Clearing first keeps exactly one condition row however often this runs.
        orgListOne.clear();

        Model mo = new Model();
        mo.setObjId("");
        mo.setObjName("组织");
        mo.setObjTypeName("组织");
        mo.setObjType("org");
        orgListOne.add(mo);
    }

    /**
     * 拜访统计
     */
    private void loadData(String orgId, String empId, String startDate, String endDate) {

        // The parameters shadow the fields, so each call sends the values passed in; every caller
        // passes the current fields.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("orgId", orgId);
            params.put("empId", empId);
            params.put("startDate", startDate);
            params.put("endDate", endDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reply shape used below: code, message, and a data array of one-key objects mapping a
        // date to a list of entries with VISITTYPE and COUNT.
        String url = Config.getUrlHost() + "/api/visit/count";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers,
                                        byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200l) {
                        // getJSONArray throws when data is missing; the catch then leaves the
                        // table unchanged.
                        JSONArray arr = json.getJSONArray("data");
                        // An empty data array empties the table, so no earlier week's counts stay.
                        if (arr.length() > 0) {
                            visitReportList.clear();
                            // Rows are the five visit-type codes and columns the seven positions
                            // of mDays. Cells with no matching entry stay 0, so a day the server
                            // omits shows 0.
                            int[][] counts = new int[5][7];
                            for (int k = 0; k < arr.length(); k++) {
                                for (int h = 0; h < mDays.size(); h++) {
                                    // Each element of data is an object whose first key is a
                                    // yyyy-MM-dd date string. The date is matched against mDays by
                                    // string equality, so a day not in the current week is
                                    // ignored.
                                    if (mDays.get(h).getDate().toString().equals(arr.getJSONObject(k).keys().next())) {
                                        JSONArray arrObj = arr.getJSONObject(k).getJSONArray(arr.getJSONObject(k).keys().next());
                                        for (int j = 0; j < arrObj.length(); j++) {
                                            // The position of a code in this array is the row
                                            // index. "99" goes to row 4, which is labelled 合计
                                            // below, so the total comes from the server's 99
                                            // entries rather than being summed here. For example,
                                            // VISITTYPE "2" with COUNT 5 on the third day of the
                                            // week sets counts[2][2] = 5.
                                            String[] visitType = {"0", "1", "2", "3", "99"};
                                            for (int i = 0; i < visitType.length; i++) {
                                                JSONObject item = arrObj.getJSONObject(j);
                                                if (visitType[i].equals(item.optString("VISITTYPE"))) {
                                                    counts[i][h] = item.optInt("COUNT");
                                                }
                                            }
                                        }
                                    }
                                }
                            }


                            // One row per type, with the row index as its id string; row 4's id
                            // "4" is what the item click handler treats as the total row.
                            for (int i = 0; i < counts.length; i++) {
                                VisitReportInfo vri = new VisitReportInfo();

                                if (i == 0) {
                                    vri.setVisitReportId(String.valueOf(i));
                                    vri.setVisitReportName("面访");
                                } else if (i == 1) {
                                    vri.setVisitReportId(String.valueOf(i));
                                    vri.setVisitReportName("电话");
                                }
                                if (i == 2) {
                                    vri.setVisitReportId(String.valueOf(i));
                                    vri.setVisitReportName("微信");
                                }
                                if (i == 3) {
                                    vri.setVisitReportId(String.valueOf(i));
                                    vri.setVisitReportName("邮件");
                                }
                                if (i == 4) {
                                    vri.setVisitReportId(String.valueOf(i));
                                    vri.setVisitReportName("合计");
                                }
                                // Column j fills day field One to Seven. For example, if counts[2]
                                // holds 5 at index 2 and 0 elsewhere, the 微信 row gets Three = "5"
                                // and "0" in its other cells.
                                for (int j = 0; j < counts[i].length; j++) {
                                    LogUtil.d("123==[" + i + "][" + j + "]:" + counts[i][j]);

                                    if (j == 0) {
                                        vri.setVisitReportOne(String.valueOf(counts[i][j]));
                                    } else if (j == 1) {
                                        vri.setVisitReportTwo(String.valueOf(counts[i][j]));
                                    }
                                    if (j == 2) {
                                        vri.setVisitReportThree(String.valueOf(counts[i][j]));
                                    }
                                    if (j == 3) {
                                        vri.setVisitReportFour(String.valueOf(counts[i][j]));
                                    }
                                    if (j == 4) {
                                        vri.setVisitReportFive(String.valueOf(counts[i][j]));
                                    }
                                    if (j == 5) {
                                        vri.setVisitReportSix(String.valueOf(counts[i][j]));
                                    }
                                    if (j == 6) {
                                        vri.setVisitReportSeven(String.valueOf(counts[i][j]));
                                    }
                                }
                                visitReportList.add(vri);
                            }
                            ((CommonAdapter) listView.getAdapter()).notifyDataSetChanged();

                        } else {
                            visitReportList.clear();
                            ((CommonAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs whether parsing succeeded or threw, so a reply that reaches this
                    // handler always ends the pull animation and updates the label.
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                mPullListView.onPullDownRefreshComplete();
            }
        }, Config.COMMON_NO_CACHE);
    }


}
