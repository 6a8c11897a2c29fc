/*
 * Edits one industry training activity in a form shown inside a pull-to-refresh scroll view.
 * onActivityCreated reads the activity code and title from the host activity's intent, binds the
 * rows and widgets, then calls loadData, which posts the code to the view endpoint and fills each
 * field from data.activityObj. Pull gestures call loadData again with the same code. onClick fills
 * the type, range and dates from picker dialogs and opens the description editor; the right header
 * button runs saveData, which validates the form, posts the fields as one JSON string to the save
 * endpoint and finishes the activity after a success toast.
 */
package com.ralrito.crm.fragment.main.industry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.android.core.lib.widget.date.DateTimeDialogOnlyYMD;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 行业培训活动添加
 */
@Route(path = "/ralrito/fragment/industry/addActivity")
public class AddActivityFragment extends BaseFragment implements View.OnClickListener{

    private ScrollView mScrollView;
    /**
     * Wraps mScrollView; onActivityCreated takes the inner scroll view from it and adds the form
     * layout there.
     */
    private PullToRefreshScrollView mPullScrollView;
    private String code; //活动编码
    /**
     * The host activity's intent; code and headName are read from it once in onActivityCreated.
     */
    Intent lastIntent;

    /**
     * Shows a label picked from the type dialog or the loaded ACTIVITY_TYPE; its text is sent back
     * as ACTIVITY_TYPE on save.
     */
    private TextView actType; //活动类型
    /**
     * Holds a yyyy-MM-dd string from the date picker or from STARTDATE; saveData parses it back
     * with the same pattern.
     */
    private TextView startDate;  //开始时间
    private TextView endDate; //结束时间
    private EditText actCity; //活动城市
    private EditText actAdd; //活动地点
    private EditText actTarget; //活动目标
    private TextView actRange; //活动范围
    private EditText orgName; //主办机构
    private EditText actName; //活动名称
    private EditText actAmt; //金额
    private EditText limitCount; //限制人数
    private EditText hotline; //热线

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared shell layout that holds pull_refresh; the form itself is added later
        // in onActivityCreated.
        return LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdetail, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lastIntent =getActivity().getIntent();
        // code stays null when the intent carries no code extra, and that value is what every
        // loadData call and the save payload use.
        code = lastIntent.getStringExtra("code");
        String headName   = lastIntent.getStringExtra("headName");
        this.setHeaderTitle(headName);
        this.setRightText("保存");

        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                loadData(AddActivityFragment.this.code);
                // Completion is signalled right after loadData issues the request, not from the
                // response handler, so the indicator does not wait for the fields to refill.
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                loadData(AddActivityFragment.this.code);
                mPullScrollView.onPullUpRefreshComplete();
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();
        // The form is added into the refreshable scroll view here; every findViewById below must
        // run after this, since the rows and fields live in this added layout.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.industry_act_add_content, null));

        // Clicks on these rows and date fields all go to onClick, which tells them apart by view
        // id.
        getView().findViewById(R.id.actType_row).setOnClickListener(this);
        getView().findViewById(R.id.actRange_row).setOnClickListener(this);
        getView().findViewById(R.id.startDate).setOnClickListener(this);
        getView().findViewById(R.id.endDate).setOnClickListener(this);
        getView().findViewById(R.id.description_row).setOnClickListener(this);
        getView().findViewById(R.id.schedule_row).setOnClickListener(this);
        getView().findViewById(R.id.persion_row).setOnClickListener(this);

        this.actType = (TextView)getView().findViewById(R.id.actType);
        this.actRange = (TextView)getView().findViewById(R.id.actRange);
        this.actName = (EditText)getView().findViewById(R.id.actName);
        this.startDate = (TextView)getView().findViewById(R.id.startDate);
        this.endDate = (TextView)getView().findViewById(R.id.endDate);
        this.actCity = (EditText)getView().findViewById(R.id.actCity);
        this.actAdd = (EditText)getView().findViewById(R.id.actAdd);
        this.actTarget = (EditText)getView().findViewById(R.id.actTarget);
        this.orgName = (EditText)getView().findViewById(R.id.orgName);
        this.actAmt = (EditText)getView().findViewById(R.id.actAmt);
        this.limitCount = (EditText)getView().findViewById(R.id.limitCount);
        this.hotline = (EditText)getView().findViewById(R.id.hotline);


        // The first fill runs only after the widgets are bound, because the response handler
        // writes straight into them.
        loadData(this.code);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRightPressed() {
        // The right text was set to the save label in onActivityCreated; pressing it runs
        // validation and the save request.
        saveData();
    }

    @Override
    public void onClick(View v) {
        // The branches are separate ifs, but each tests a different id, so one click runs at most
        // one of them.
        if(v.getId()==R.id.actType_row){
            final String items[] = new String[]{"活动","课程"};
            final CustomListDialog actTypeDialog = new CustomListDialog(getActivity(),items);
            actTypeDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                @Override
                public void onItemClick(View view, int position, long id) {
                    // position indexes items directly, so picking the second entry sets the label
                    // to 课程, which saveData later sends as ACTIVITY_TYPE.
                    String str = items[position];
                    actType.setText(str);
                    actTypeDialog.dismiss();
                }
            });
            actTypeDialog.show();
        }
       if(v.getId()== R.id.actRange_row){
            // Same pattern as the type picker; the chosen label is sent as ACTIVITY_RANGE on save.
            final String items[] = new String[]{"公开","秘密"};
            final CustomListDialog actRangeDialog = new CustomListDialog(getActivity(),items);
            actRangeDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                @Override
                public void onItemClick(View view, int position, long id) {
                    String str = items[position];
                    actRange.setText(str);
                    actRangeDialog.dismiss();
                }
            });
            actRangeDialog.show();
        }

        if(v.getId() ==R.id.startDate){
            DateTimeDialogOnlyYMD dataYmd = new DateTimeDialogOnlyYMD(getActivity(), new DateTimeDialogOnlyYMD.MyOnDateSetListener(){
                @Override
                public void onDateSet(Date date) {
                    // Formatted as yyyy-MM-dd, the pattern saveData parses with, so a picked date
                    // can be read back by its start-date check.
                    startDate.setText(DateFormatUtil.format(date,"yyyy-MM-dd"));
                }
            },false,true,true);
            dataYmd.show();
        }

        if(v.getId() ==R.id.endDate){
            DateTimeDialogOnlyYMD dataYmd = new DateTimeDialogOnlyYMD(getActivity(), new DateTimeDialogOnlyYMD.MyOnDateSetListener(){
                @Override
                public void onDateSet(Date date) {
                    endDate.setText(DateFormatUtil.format(date,"yyyy-MM-dd"));
                }
            },false,true,true);
            dataYmd.show();
        }

        if(v.getId() ==R.id.description_row){
            // Opens the route whose path ends in the one DescriptionFragment declares, passing
            // this activity's code so that screen loads and saves the same record.
            ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/industry/description")
                    .withString("code",code)
                    .withString("headName","发布")
                    .navigation();
        }

        if(v.getId() ==R.id.schedule_row){

        }

        if(v.getId() ==R.id.persion_row){

        }
    }

    /**
     * 加载数据
     */
    public void loadData( String code){
        // Each call builds a new client and params; the activity code goes in as the code form
        // field.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try{
            params.put("code",code);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        client.postCache(Config.getUrlHost() + "/api/industryInform/training/view", params,
                new CacheAsyncHttpResponseHandler(){
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onCustomSuccess(statusCode, headers, responseBody);
                        try {
                            String result = new String(responseBody);
                            LogUtil.d("add==result:" + result);
                            JSONObject json = new JSONObject(result);
                            // This local code is the response status and shadows the method's
                            // activity code parameter.
                            long code = json.getLong("code");
                            // The message is read only as a check: getString throws if it is
                            // missing, which skips all field updates.
                            json.getString("message");
                            // data and activityObj are fetched before the status test, so a reply
                            // without them throws into the catch and leaves the form unchanged,
                            // whatever the status.
                            JSONObject jdata = json.getJSONObject("data");
                            JSONObject obj   = jdata.getJSONObject("activityObj");
                            if (code == 200) {
                                // optString yields an empty string for an absent key, so a missing
                                // column clears that field instead of failing the whole fill.
                                actType.setText(obj.optString("ACTIVITY_TYPE"));
                                actName.setText(obj.optString("NAME"));
                                startDate.setText(obj.optString("STARTDATE"));
                                endDate.setText(obj.optString("ENDDATE"));
                                actCity.setText(obj.optString("CITY_NAME"));
                                actAdd.setText(obj.optString("ACTIVITY_ADD"));
                                actTarget.setText(obj.optString("ACTIVITY_TARGET"));
                                actRange.setText(obj.optString("ACTIVITY_RANGE"));
                                orgName.setText(obj.optString("ORG_NAME"));
                                actAmt.setText(obj.optString("ACTIVITY_AMT"));
                                // Only the limit count passes through StringUtils.filteNull before
                                // display.
                                limitCount.setText(StringUtils.filteNull(obj.optString("LIMIT_COUNT")));
                                hotline.setText(obj.optString("HOTLINE"));
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }

    /**
     * 保存数据
     */
    public void saveData(){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try{
            // Checks run in order, and each failure shows a toast and returns before any request:
            // name present, both dates parse, start not after end.
            if(StringUtil.empty(actName.getText().toString())){
                ToastUtil.showToast(getActivity(),"请输入活动名称");
                return;
            }
            Date start = DateFormatUtil.parse(startDate.getText().toString(),"yyyy-MM-dd");
            if(start==null){
                ToastUtil.showToast(getActivity(),"请选择开始时间");
                return;
            }
            Date end = DateFormatUtil.parse(endDate.getText().toString(),"yyyy-MM-dd");
            if(end==null){
                ToastUtil.showToast(getActivity(),"请选择结束时间");
                return;
            }
            // Only a start strictly later than the end is rejected; the same day for both parses
            // to equal times and passes.
            if(start.getTime()>end.getTime()){
                ToastUtil.showToast(getActivity(),"结束时间必须大于开始时间");
                return;
            }

            // Keys mirror the ones loadData reads, plus CODE; the whole object goes out as one
            // JSON string in the data field.
            JSONObject obj = new JSONObject();
            obj.put("CODE",code);
            obj.put("NAME",actName.getText());
            obj.put("ACTIVITY_TYPE",actType.getText());
            obj.put("STARTDATE",startDate.getText());
            obj.put("ENDDATE",endDate.getText());
            obj.put("CITY_NAME",actCity.getText());
            obj.put("ACTIVITY_ADD",actAdd.getText());
            obj.put("ACTIVITY_TARGET",actTarget.getText());
            obj.put("ACTIVITY_RANGE",actRange.getText());
            obj.put("ORG_NAME",orgName.getText());
            obj.put("ACTIVITY_AMT",actAmt.getText());
            obj.put("LIMIT_COUNT",limitCount.getText());
            obj.put("HOTLINE",hotline.getText());

            params.put("data", obj.toString());
        }catch (Exception ex){
            // An exception while building is only printed; the request below is still posted with
            // whatever params were set by then.
            ex.printStackTrace();
        }

        client.postCache(Config.getUrlHost() + "/api/industryInform/training/save", params,
                new CacheAsyncHttpResponseHandler(){
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onCustomSuccess(statusCode, headers, responseBody);
                        try {
                            String result = new String(responseBody);
                            LogUtil.d("add==result:" + result);
                            JSONObject json = new JSONObject(result);
                            long code = json.getLong("code");
                            String msg = json.getString("message");
                            if (code == 200) {
                                // The host activity is captured now so the toast-dismiss callback
                                // finishes that same activity, closing the editor only after the
                                // success message has shown.
                                final Activity activity = getActivity();
                                ToastUtil.showToast(activity, msg, new ToastUtil.OnToastDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        activity.finish();
                                    }
                                });
                            }else{
                                // Any other status shows the server message and keeps the form
                                // open for another try.
                                ToastUtil.showToast(getActivity(), msg);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }
}
