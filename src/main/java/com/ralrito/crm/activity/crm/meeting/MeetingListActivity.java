/*
 * Shows a searchable, pageable list of meetings fetched from the server and lets the user open,
 * create or delete them. Pull-down, typing in the search box and returning from the create screen
 * all go through initData, which resets paging and calls loadData; pull-up raises the page counter
 * and calls loadData directly. loadData posts the page number and search text, and its response
 * handler either replaces the adapter's rows on page 1 or appends them. MeetAdapter holds the rows
 * as JSONObject items and draws each meeting type with its own letter, background and label. Taps
 * and long presses compare the row's creator field with the signed-in user to choose edit or view
 * mode, or to offer deletion.
 */
package com.ralrito.crm.activity.crm.meeting;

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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.widget.sort.ClearEditText;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/meeting")
public class MeetingListActivity extends IBaseActivity {
    private PullToRefreshListView mPullListView;
    ClearEditText clearEditText;
    private ListView listView;
    private MeetAdapter meetAdapter;
    /**
     * Page number, starting at 1, sent as "pn". initData resets it to 1, pull-up raises it and a
     * failed request without a cached copy lowers it.
     */
    private int currPage = 1;
    private int pageSize = 200;
    /**
     * Once true, loadData sends no request and only tells the list there is no more data; initData
     * sets it back to false.
     */
    private boolean mLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_crm_meeting_list);
        setHeaderTitle("会议");
        setRightText("创建");
        super.onCreate(savedInstanceState);

        mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Setting the text also notifies the search box's TextWatcher, which calls
                // initData with the new text; the call after it then loads page 1 with an empty
                // search.
                clearEditText.setText("");
                initData("");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    // The page counter is raised before the request; only a failed request lowers
                    // it again, not one that returns no rows. The search text is carried over.
                    currPage = currPage + 1;
                    loadData(Config.COMMON_NO_CACHE,clearEditText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Turns on the pull-up gesture that drives paging.
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        meetAdapter = new MeetAdapter(this);
        listView.setAdapter(meetAdapter);
        CommonView.setListEmptyView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Items are the JSONObject rows that MeetAdapter.getItem returns.
                    JSONObject item = (JSONObject)parent.getItemAtPosition(position);
                    // A creator equal to the signed-in user opens the create screen in edit mode
                    // with request code 10003; any other row opens it in view mode with 10002.
                    // Both pass the meeting's id.
                    if (item.optString("CREATEDBY").equals(AppContext.getInstance().getCurrentUserId())) {
                        ARouterUtil.build("/ralrito/crm/meeting/create")
                                .withString("__status", "edit")
                                .withString("id", item.optString("WEEKLYMEETINGID"))
                                .navigation(mActivity,10003);
                    }
                    else {
                        ARouterUtil.build("/ralrito/crm/meeting/create")
                                .withString("__status", "find")
                                .withString("id", item.optString("WEEKLYMEETINGID"))
                                .navigation(mActivity, 10002);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final JSONObject item = (JSONObject) parent.getItemAtPosition(position);
                // Only the creator gets the delete prompt. Returning true consumes the long press
                // in every case, so no item click follows it.
                if (AppContext.getInstance().getCurrentUserId().equals( item.optString("CREATEDBY") )) {
                    // The dialog's single entry is the confirmation text, so choosing position 0
                    // means the user confirmed.
                    String[] items = new String[]{"确定要删除吗，删除后无法恢复？"};
                    final CustomListDialog deleteDialog = new CustomListDialog(mActivity,items);
                    deleteDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, long id) {
                            if (position == 0) {
                                // The row is removed from the adapter and the toast shown before
                                // the server request is sent. A non-200 reply in
                                // deleteMeetFromServer only shows the server's message and leaves
                                // the row removed.
                                meetAdapter.getAdapterData().remove(item);
                                meetAdapter.notifyDataSetChanged();
                                ToastUtil.showToast(mActivity,"会议已删除");
                                deleteMeetFromServer(item.optString("WEEKLYMEETINGID"));
                            }
                            deleteDialog.dismiss();
                        }
                    });
                    deleteDialog.show();
                }
                return true;
            }
        });
        // 根据输入框输入值的改变来过滤搜索
        clearEditText = (ClearEditText) findViewById(R.id.con_search);
        // Every change, down to a single typed character, restarts from page 1 with the full
        // current text as the search.
        clearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                LogUtil.d("onTextChanged:"+s.toString());
                initData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Any touch on the list takes focus from the search box and hides the keyboard. Returning
        // false lets the list still scroll and receive clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                return false;
            }
        });

        // First load: page 1, no search, no cache.
        loadData(Config.COMMON_NO_CACHE,"");
        setLastUpdateTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Starts a fresh query: page 1, paging allowed again, and the list told it can load more, then
     * one request with the given search.
     */
    private void initData(String search) {
        currPage = 1;
        mLastPage = false;
        mPullListView.setHasMoreData(true);
        try {
            loadData(Config.COMMON_NO_CACHE,search);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // INSERT:10001
        // UPDATE:10003
        // FIND:10002
        if (resultCode == 10001 && data != null) {
            initData("");
        }
    }

    @Override
    protected void onRightPressed() {
        // Opens the create screen in add mode with request code 10001, the code that
        // onActivityResult reloads on.
        ARouterUtil.build("/ralrito/crm/meeting/create")
                .withString("__status", "add")
                .navigation(mActivity, 10001);
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /**
     * A time of 0 gives an empty label. Any other time is shown as month-day and 24-hour time in
     * the default time zone, for example 5 March at 14:07 gives "03-05 14:07".
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }

        SimpleDateFormat mDateFormat = new SimpleDateFormat(
                "MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }

    /**
     * cacheTime is passed straight to postCache, and every call in this class passes
     * Config.COMMON_NO_CACHE. The response handler reads currPage when the reply arrives, not when
     * the request was sent.
     */
    public void loadData(Long cacheTime,final String search) {
        if (mLastPage) {
            mPullListView.setHasMoreData(false);
        }
        else {
            CacheAsyncHttpClient client = new CacheAsyncHttpClient();
            RequestParams params = new CustomRequestParams();
            // The page number goes as a string, and the search text is sent even when it is empty.
            params.put("pn",String.valueOf(currPage));
            params.put("search",search);
            client.postCache(Config.getUrlHost() + "/api/weeklyMeeting/page", params, new CacheAsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The loading indicator opened here is closed in onFinish.
                    showLoading("加载中，请稍后...");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // A page that failed without a cached copy is asked for again by the next pull-up.
                    if (getCacheVo() == null && currPage > 1) {
                        currPage = currPage - 1;
                    }
                }

                @Override
                public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onCustomSuccess(statusCode, headers, responseBody);
                    try {
                        String result = new String(responseBody);
                        LogUtil.d("result:" + result);
                        JSONObject json = new JSONObject(result);
                        // Any code other than 200 leaves the list unchanged, but the finally block
                        // below still stamps the update time and ends both refresh animations.
                        long code = json.getLong("code");
                        String message = json.getString("message");
                        if (code != 200) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                            return;
                        }
                        // On page 1 the old rows are cleared before the data array is read, so an
                        // empty first page shows an empty list instead of stale rows.
                        if(currPage == 1){
                            meetAdapter.clearAdapterData();
                            meetAdapter.notifyDataSetChanged();
                        }
                        JSONArray arr = json.getJSONArray("data");
                        if (arr.length() <= 0) {
                            return;
                        }
                        // 有搜索条件时清除原有数据
                        if (!StringUtil.isBlank(search) && currPage == 1) {
                            meetAdapter.getAdapterData().clear();
                            meetAdapter.notifyDataSetChanged();
                        }

                        if (arr.length() != 0) {
                            // The rows are copied here, and the copy is handed to the UI thread.
                            // That runnable reads currPage when it runs to choose between
                            // replacing and appending.
                            final List<JSONObject> listData = new ArrayList<JSONObject>();
                            for (int n = 0; n < arr.length(); n++) {
                                listData.add(arr.getJSONObject(n));
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 判断是否是第一页，是则设置数据，否则加载更多
                                    if (currPage == 1) {
                                        meetAdapter.setAdapterData(listData);
                                    } else {
                                        meetAdapter.addAdapterData(listData);
                                    }
                                    meetAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            mLastPage = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after a normal end, an early return or a parse error alike, so
                        // every reply that reaches onCustomSuccess stops the pull indicators.
                        // onFailure does not pass through this block.
                        setLastUpdateTime();
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                    }
                }
            }, cacheTime);
        }
    }

    /**
     * Keeps a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView name;
        TextView date;
        TextView dateshow;
        TextView address;
        TextView left_text;
        RelativeLayout left_imgae;
    }

    /**
     * Owns the single list the ListView shows. getAdapterData returns that live list, so a caller
     * that changes it must call notifyDataSetChanged itself, as the delete and search paths do.
     */
    class MeetAdapter extends BaseAdapter {
        List<JSONObject> list;
        private Context mContext;

        public MeetAdapter(Context context) {
            this.mContext = context;
            this.list = new ArrayList<JSONObject>();
        }

        /**
         * Fills the list in place instead of replacing it, so a reference got from getAdapterData
         * still points at the shown data.
         */
        public void setAdapterData(List<JSONObject> meetList) {
            list.clear();
            list.addAll(meetList);
        }

        public void clearAdapterData() {
            list.clear();
        }

        public void addAdapterData(List<JSONObject> meetList) {
            list.addAll(meetList);
        }

        public List<JSONObject> getAdapterData() {
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change when rows are removed or reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                JSONObject item = list.get(position);
                ViewHolder holder = null;
                // A row is inflated only when there is no recycled view. Passing a null parent to
                // inflate means the item layout's root layout params are not applied.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_crm_meet_listview_item, null);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    holder.dateshow = (TextView) convertView.findViewById(R.id.dateshow);
                    holder.address = (TextView) convertView.findViewById(R.id.address);
                    holder.left_text = (TextView) convertView.findViewById(R.id.left_text);
                    holder.left_imgae = (RelativeLayout) convertView.findViewById(R.id.left_imgae);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.name.setText(item.optString("EmpName"));
                holder.address.setText("地点：" + item.optString("ADDRESS"));
                String meetType = item.optString("MEETINGTYPENAME");
                // dateshow is hidden first, so a recycled row whose type matches none of the four
                // cases does not show the previous row's label.
                holder.dateshow.setVisibility(View.GONE);
                if ("周例会".equals(meetType)) {
                    holder.left_text.setText("周");
                    holder.left_imgae.setBackgroundResource(R.drawable.circular_share_week);
                    // A weekly meeting is labelled with the week of the month of STARTDATE. For
                    // example, a start in the second calendar week of its month gives 第二周.
                    holder.dateshow.setText("第" + getWeekForMonth(DateFormatUtil.parse(item.optString("STARTDATE"), "yyyy-MM-dd HH:mm:ss")) + "周");
                    holder.dateshow.setVisibility(View.VISIBLE);
                } else if ("月度会".equals(meetType)) {
                    holder.left_text.setText("月");
                    holder.left_imgae.setBackgroundResource(R.drawable.circular_share_month);
                    holder.dateshow.setText("月");
                    holder.dateshow.setVisibility(View.VISIBLE);
                } else if ("半年会".equals(meetType)) {
                    holder.left_text.setText("年");
                    holder.left_imgae.setBackgroundResource(R.drawable.circular_share_year);
                    holder.dateshow.setText("年");
                    holder.dateshow.setVisibility(View.VISIBLE);
                } else if ("其他".equals(meetType)) {
                    holder.left_text.setText("其");
                    holder.left_imgae.setBackgroundResource(R.drawable.circular_share_qita);
                    holder.dateshow.setText("其他");
                    holder.dateshow.setVisibility(View.VISIBLE);
                }

                // STARTDATE is reformatted from yyyy-MM-dd HH:mm:ss to yyyy.MM.dd. Any exception
                // while filling the row is caught, and the view is still returned as far as it was
                // filled.
                holder.date.setText(DateFormatUtil.format(DateFormatUtil.parse(item.optString("STARTDATE"), "yyyy-MM-dd HH:mm:ss"), "yyyy.MM.dd"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Turns Calendar.WEEK_OF_MONTH into a Chinese numeral for weeks 1 to 5, using the default
     * calendar's first day of week. Week 0 or 6 gives an empty string.
     */
    public String getWeekForMonth(Date date) {
        String weekString = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int intWeek = calendar.get(Calendar.WEEK_OF_MONTH);

        switch (intWeek) {
            case 1:
                weekString = "一";
                break;
            case 2:
                weekString = "二";
                break;
            case 3:
                weekString = "三";
                break;
            case 4:
                weekString = "四";
                break;
            case 5:
                weekString = "五";
                break;
            default:
                weekString = "";
                break;
        }
        return weekString;
    }

    /**
     * Posts the meeting id as weeklyMeetingId with no cache. Only a reply code other than 200
     * gives any feedback, a toast showing the server's message.
     */
    private void deleteMeetFromServer(String meetingId) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        params.put("weeklyMeetingId",meetingId);
        client.postCache(Config.getUrlHost() + "/api/weeklyMeeting/weeklyMeetingDelete", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if(code != 200){
                        ToastUtil.showToast(mActivity,message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }
}
