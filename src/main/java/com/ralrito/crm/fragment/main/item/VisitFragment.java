/*
 * Shows a calendar and, for the day it points at, a pull-to-refresh list of visit activities plus
 * a count of each visit type. The calendar callbacks and the today button keep the selected day in
 * titleTime (and, for picked days, whether it is today in edit). The buttons, the refresh listener
 * and onResume read those fields later. Each change, pull or resume calls loadVisityActInfo, which
 * requests that day's list, builds VisitActInfo items from the reply, tallies them by VISITTYPE
 * into the four labels and hands the items to the adapter. Tapping an item opens a detail route
 * chosen by its type.
 */
package com.ralrito.crm.fragment.main.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.adapter.VisitListAdapter;
import com.ralrito.crm.calendarAndWeek.CollapseCalendarView;
import com.ralrito.crm.calendarAndWeek.manager.CalendarManager;
import com.ralrito.crm.calendarAndWeek.manager.Day;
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
import com.ralrito.crm.utils.StringUtils;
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

public class VisitFragment extends BaseFragment {
    private CollapseCalendarView calendarView;
    private CalendarManager mManager;
    List<Day> mDays = new ArrayList<Day>();

    /**
     * Count labels filled after each reply: location holds items of VISITTYPE 0, phone 1, wechat 2
     * and message 3, the same codes the buttons below send.
     */
    private TextView line_location_number, line_message_number, line_phone_number, line_wechat_number;
    /**
     * Two alternative title views; the two right-header buttons swap which one is visible.
     */
    private View calendar_week_title, calendar_week_title_show;

    /**
     * Selected day in LocalDate.toString() form (year-month-day), sent as the "time" request
     * parameter and passed to the detail routes; it stays null until a calendar callback or the
     * today button sets it.
     */
    private String titleTime;

    private SimpleDateFormat sdf;

    /**
     * Holds "0" or "1" as described at the date listener, and stays null until the first
     * onDateSelected call.
     */
    private String edit;

    private PullToRefreshListView mPullListView;
    private VisitListAdapter vistListadapter;

    private ListView listView;

    private JSONObject json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null parent means the root layout's own layout_ attributes are not applied against the
        // container; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.calendar_activity_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CommonView.setHeaderContent(getActivity(), getResources().getString(R.string.visit_activity));

        sdf = new SimpleDateFormat("yyyy-MM-dd");

        calendarView = (CollapseCalendarView) getView().findViewById(R.id.calendar);
        // Built around today in MONTH state; the two bounds are today's month and day in year 100
        // and the same date one hundred years ahead.
        mManager = new CalendarManager(LocalDate.now(), CalendarManager.State.MONTH, LocalDate.now().withYear(100), LocalDate.now().plusYears(100));


        line_location_number = (TextView) getView().findViewById(R.id.line_location_number);
        line_phone_number = (TextView) getView().findViewById(R.id.line_phone_number);
        line_wechat_number = (TextView) getView().findViewById(R.id.line_wechat_number);
        line_message_number = (TextView) getView().findViewById(R.id.line_message_number);


        //添加日历监听
        mManager.setMonthChangeListener(new CalendarManager.OnMonthChangeListener() {
            @Override
            public void monthChange(String string, LocalDate localDate) {
                // Updates titleTime before reloading so later pulls and onResume use the new day;
                // edit is left as the last selected day set it.
                titleTime = localDate.toString();
                //列表数据
                loadVisityActInfo(localDate.toString());


            }
        });
        // The calendar reports the day it opens on, each day picked and the day 今天 returns to;
        // each sets edit: "0" when the day is today, "1" otherwise, and the four type buttons
        // pass it as "edit".
        calendarView.setDateSelectListener(new CollapseCalendarView.OnDateSelect() {
            @Override
            public void onDateSelected(LocalDate date) {
                // titleTime must be set first because the today check below parses it rather than
                // the LocalDate; for example picking today parses to the current date, isToDay is
                // true and edit becomes "0".
                titleTime = date.toString();
                loadVisityActInfo(date.toString());
                //判断是否为当天
                Date d = DateFormatUtil.parse(titleTime, "yyyy-MM-dd");
                if(DateFormatUtil.isToDay(d)){
                    edit = "0";
                }else{
                    edit = "1";
                }
            }
        });
        calendarView.setTitleClickListener(new CollapseCalendarView.OnTitleClickListener() {
            @Override
            public void onTitleClick() {
            }
        });

        //设置回今天
        getView().findViewById(R.id.btn_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler sets titleTime and reloads by itself; it does not assign edit,
                // which only onDateSelected changes.
                calendarView.changeDate(LocalDate.now().toString());
                titleTime = LocalDate.now().toString();
                //列表数据
                loadVisityActInfo(LocalDate.now().toString());
            }
        });

        calendarView.setArrayData( json);
        calendarView.init(mManager);

        calendarView.showChinaDay(false);
        mManager.toggleView();
        calendarView.populateLayout();

        mManager.getHeaderText();

        calendar_week_title = getView().findViewById(R.id.calendar_week_title);
        calendar_week_title_show = getView().findViewById(R.id.calendar_week_title_show);
        // The week title starts hidden; the header buttons below are the only code here that
        // changes either view's visibility.
        calendar_week_title.setVisibility(View.GONE);

        // Reveals the week title and hides the alternate view; the handler at
        // id_schedule_header_right does the reverse.
        getView().findViewById(R.id.id_schedule_header_right_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar_week_title.setVisibility(View.VISIBLE);
                calendar_week_title_show.setVisibility(View.GONE);
            }
        });

        getView().findViewById(R.id.id_schedule_header_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar_week_title.setVisibility(View.GONE);
                calendar_week_title_show.setVisibility(View.VISIBLE);
            }
        });

        // Location goes to the map route with "visitTime" and VISITTYPE "0" and no edit flag; the
        // wechat, phone and message buttons go to visitDoctorDetail with "time", VISITTYPE "2",
        // "1" and "3", and the current edit.
        getView().findViewById(R.id.visit_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //地址位置打卡
                ARouterUtil.build("/ralrito/crm/map/visit").withString("visitTime",titleTime).withString("VISITTYPE", "0").navigation();
            }
        });
        getView().findViewById(R.id.visit_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("VISITTYPE", "2").withString("time",titleTime).withString("edit", edit).navigation();
            }
        });

        getView().findViewById(R.id.visit_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("VISITTYPE", "1").withString("time",titleTime).withString("edit", edit).navigation();
            }
        });

        getView().findViewById(R.id.visit_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("VISITTYPE", "3").withString("time",titleTime).withString("edit", edit).navigation();
            }
        });

        // The line_ rows repeat the four button routes above with the same keys and type codes, so
        // a change to one route has to be mirrored in its twin.
        getView().findViewById(R.id.line_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //地址位置打卡
                ARouterUtil.build("/ralrito/crm/map/visit").withString("visitTime",titleTime).withString("VISITTYPE", "0").navigation();
            }
        });
        getView().findViewById(R.id.line_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("time",titleTime).withString("VISITTYPE", "2").withString("edit", edit).navigation();
            }
        });

        getView().findViewById(R.id.line_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("time",titleTime).withString("VISITTYPE", "1").withString("edit", edit).navigation();
            }
        });

        getView().findViewById(R.id.line_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").withString("VISITTYPE", "3").withString("time",titleTime).withString("edit", edit).navigation();
            }
        });


        //初始化拜访活动列表

        mPullListView = (PullToRefreshListView) getActivity().findViewById(R.id.pull_refresh);
        // Both directions repeat the same request for titleTime; pull-up does not page, it reloads
        // the whole day, and loadVisityActInfo ends both indicators when the reply or failure
        // arrives.
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新的操作
                loadVisityActInfo(titleTime);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉加载的操作
                loadVisityActInfo(titleTime);

            }
        });
        // Turns on the pull-up gesture, which would otherwise not reach onPullUpToRefresh.
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getActivity().getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        // The adapter is created once here and reused; each successful reply gives it new data and
        // sets it on the ListView again.
        vistListadapter = new VisitListAdapter(getActivity());
        listView.setAdapter(vistListadapter);

        //向listview 中放入"空"数据时的显示布局
        CommonView.setListEmptyView(listView);

        //listview 元素点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter returning VisitActInfo items. Type 0 opens
                // visitDetail with the stored lon and lat and no visitId; types 1 to 3 open
                // visitDoctorDetail with visitId and the matching VISITTYPE; any other type does
                // nothing. edit comes from the item, so it reflects that item's VISITDATE rather
                // than the calendar's selected day.
                VisitActInfo vi = (VisitActInfo) parent.getItemAtPosition(position);
                //按拜访类型跳转到对应页面
                if (vi.getVisityType() == 0) {
                    ARouterUtil.build("/ralrito/crm/Visitativity/visitDetail").
                            withDouble("lon",vi.getLon()).withDouble("lat",vi.getLat()).
                            withString("time",vi.getVisitDate()).
                            withString("accountid",vi.getVisityActId()).
                            withString("edit",vi.getEdit()).
                            navigation();
                } else if (vi.getVisityType() == 1) {
                    ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").
                            withString("visitId",vi.getVisityId()).
                            withString("time",vi.getVisitDate()).
                            withString("accountid",vi.getVisityActId()).
                            withString("VISITTYPE", "1").
                            withString("edit",vi.getEdit()).
                            navigation();
                } else if (vi.getVisityType() == 2) {
                    ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").
                            withString("visitId",vi.getVisityId()).
                            withString("time",vi.getVisitDate()).
                            withString("accountid",vi.getVisityActId()).
                            withString("VISITTYPE", "2").withString("edit",vi.getEdit()).navigation();
                } else if (vi.getVisityType() == 3) {
                    ARouterUtil.build("/ralrito/crm/Visitativity/visitDoctorDetail").
                            withString("visitId",vi.getVisityId()).
                            withString("time",vi.getVisitDate()).
                            withString("accountid",vi.getVisityActId()).
                            withString("VISITTYPE", "3").withString("edit",vi.getEdit()).navigation();
                }
            }
        });


        // titleTime is set by the calendar callbacks; init has already reported the opening day.
        loadVisityActInfo(titleTime);

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after onActivityCreated on first display, so that display sends the
        // same request twice; on later resumes it refreshes the list and counts for the day still
        // held in titleTime.
        loadVisityActInfo(titleTime);
    }

    private void setLastUpdateTime() {
        // Called only from the success path, so the label shows the time of the last reply that
        // reached onCustomSuccess.
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time yields an empty label; otherwise the text is month-day followed by 24-hour
        // hour:minute, using a new formatter on each call.
        if (0 == time) {
            return "";
        }

        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }

    /**
     * 加载拜访活动列表
     */
    private void loadVisityActInfo(String titleTime) {
        // A new client and parameter set are made per call; nothing here cancels an earlier
        // request, so each reply applies its own result when it arrives.
        CacheAsyncHttpClient accessClient = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            // The query is the day string plus the fixed type "fact"; a failure in put is only
            // printed and the request is still sent.
            params.put("time",titleTime);
            params.put("type", "fact");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both callbacks end the pull-down refresh, but only onCustomSuccess updates the
        // last-updated label, whether or not the reply parses.
        accessClient.getCache(Config.getUrlHost() + "/api/activity/activityList", params, new CacheAsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers,
                                        byte[] responseBody) {
                // The parent handler runs first, before this reply is parsed.
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    // Decoded with the platform default charset; an empty or non-JSON body makes
                    // JSONObject throw, which skips straight to the finally block.
                    String result = new String(responseBody);

                    LogUtil.d("result:" + result);

                    JSONObject json = new JSONObject(result);
                    // data and message are read before the code check, and getJSONObject and
                    // getString throw when a key is absent, so a reply missing either leaves the
                    // list and counts unchanged even when code is 200.
                    JSONObject data = json.getJSONObject("data");
                    long code = json.getLong("code");
                    json.getString("message");
                    // Only code 200 updates the screen; every other code falls through to the
                    // empty runnable below.
                    if (code == 200) {
                        JSONArray arr = data.getJSONArray("factList");

                        List<VisitActInfo> visitList = new ArrayList<VisitActInfo>();
                        //统计
                        int locationNumber = 0;
                        int phoneNumber = 0;
                        int wechatNumber = 0;
                        int messageNumber = 0;

                        // Equivalent to arr.length() > 0; with an empty factList the counters stay
                        // zero and an empty list is set, which clears the previous day's items.
                        if (arr.length() != 0 && arr.length() > 0) {
                            for (int j = 0; j < arr.length(); j++) {
                                LogUtil.d("j==123:" + j);
                                JSONObject objs = arr.getJSONObject(j);

                                VisitActInfo visitAct = new VisitActInfo();
                                // getString throws when one of these keys is missing, and because
                                // the labels and adapter are set only after the loop, one bad item
                                // discards the whole reply rather than showing part of it.
                                visitAct.setVisityId(objs.getString("visitId"));
                                visitAct.setVisityActId(objs.getString("ACCOUNTID"));
                                visitAct.setVisityActName(StringUtils.filteNull(objs.getString("ACCOUNTNAME")));

                                visitAct.setSubject(StringUtils.filteNull(objs.getString("SUBJECT")));
                                visitAct.setVisityName(StringUtils.filteNull(objs.getString("CONNAME")));
                                visitAct.setStartTime(StringUtils.filteNull(objs.getString("STARTTIME")));
                                visitAct.setEndTime(StringUtils.filteNull(objs.getString("ENDTIME")));
                                visitAct.setSigninDate(StringUtils.filteNull(objs.getString("SIGNINDATE")));
                                visitAct.setSignoutDate(StringUtils.filteNull(objs.getString("SIGNOUTDATE")));
                                // optInt defaults to 0, so an item without VISITTYPE is treated
                                // and counted as a location visit; optDouble defaults to NaN and
                                // optString to "".
                                visitAct.setVisityType(objs.optInt("VISITTYPE"));
                                visitAct.setLon(objs.optDouble("LON"));
                                visitAct.setLat(objs.optDouble("LAT"));
                                visitAct.setVisitDate(objs.optString("VISITDATE"));
                                Date d = DateFormatUtil.parse(objs.optString("VISITDATE"), "yyyy-MM-dd");
                                // Each item gets its own edit flag from its VISITDATE: "0" when
                                // that date is today, "1" otherwise, and the item tap passes it
                                // on.
                                if(DateFormatUtil.isToDay(d)){
                                    visitAct.setEdit("0");
                                }else{
                                    visitAct.setEdit("1");
                                }
                                visitList.add(visitAct);
                            }
                            // Tallies the built items by type; for example types 0, 1, 1, 3 give
                            // location 1, phone 2, wechat 0, message 1, and a type outside 0 to 3
                            // is listed but counted nowhere.
                            for(VisitActInfo vi:visitList){
                                //地址位置打卡
                                if(vi.getVisityType()==0){
                                    locationNumber++;
                                }else if(vi.getVisityType()==1){
                                    phoneNumber++;
                                } else if(vi.getVisityType()==2){
                                    wechatNumber++;
                                }else if(vi.getVisityType()==3){
                                    messageNumber++;
                                }
                            }
                        }
                        //显示各类型的数量
                        line_location_number.setText(String.valueOf(locationNumber));
                        line_phone_number.setText(String.valueOf(phoneNumber));
                        line_wechat_number.setText(String.valueOf(wechatNumber));
                        line_message_number.setText(String.valueOf(messageNumber));
                        // The labels and the list are updated from the same visitList, so the
                        // counts always match the items shown for this reply.
                        vistListadapter.setAdapterData(visitList);
                        listView.setAdapter(vistListadapter);

                    } else {
                        // The posted runnable is empty, so a non-200 reply leaves the previous
                        // list and counts on screen.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                            }
                        });
                    }

                } catch (Exception e) {
                    // Parse errors are only printed; the screen keeps whatever the last successful
                    // reply showed.
                    e.printStackTrace();
                } finally {
                    // This runs on success, on a non-200 code and on a parse error, so neither
                    // pull indicator stays stuck after a reply.
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // A network failure ends both indicators but leaves the list, the counts and the
                // last-updated label as they were.
                mPullListView.onPullDownRefreshComplete();
                mPullListView.onPullUpRefreshComplete();
            }

        }, Config.COMMON_NO_CACHE);
    }

}
