/*
 * Edits only the description text of one training activity, using the same view and save endpoints
 * as the main activity editor. onActivityCreated reads the code and title from the host activity's
 * intent, adds the description layout into the pull-to-refresh scroll view, binds the text box and
 * calls loadData, which fills it from data.activityObj.DESCRIPTION. The right header button runs
 * saveData, which rejects empty text, posts CODE and DESCRIPTION as one JSON string and finishes
 * the activity once the success toast is dismissed.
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

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 行业培训活动简介编辑
 */
@Route(path = "/ralrito/fragment/industry/description")
public class DescriptionFragment extends BaseFragment{

    private ScrollView mScrollView;
    private PullToRefreshScrollView mPullScrollView;
    private String code; //活动编码
    Intent lastIntent;

    /**
     * Filled by loadData and read by saveData; it is the only editable field on this screen.
     */
    private EditText description; //简介

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same shell layout as the main editor; the description content is added into its scroll
        // view in onActivityCreated.
        return LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdetail, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lastIntent =getActivity().getIntent();
        // Opened from AddActivityFragment with the activity's code, which load and save both send.
        code = lastIntent.getStringExtra("code");
        String headName   = lastIntent.getStringExtra("headName");
        this.setHeaderTitle(headName);
        this.setRightText("保存");

        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                loadData(DescriptionFragment.this.code);
                // Completion is signalled as soon as loadData returns, not from its response
                // handler.
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                loadData(DescriptionFragment.this.code);
                mPullScrollView.onPullUpRefreshComplete();
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();
        // The description field lives in this added layout, so it can only be found after this
        // addView.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.industry_act_description_content, null));

        this.description = (EditText)getView().findViewById(R.id.description);

        // Runs after the field is bound, since the response handler writes into it directly.
        loadData(this.code);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRightPressed() {
        saveData();
    }

    /**
     * 加载数据
     */
    public void loadData( String code){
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
                            // This code is the response status and shadows the activity code
                            // parameter.
                            long code = json.getLong("code");
                            json.getString("message");
                            // activityObj is read before the status test, so a reply lacking it
                            // throws into the catch and leaves the text untouched.
                            JSONObject jdata = json.getJSONObject("data");
                            JSONObject obj   = jdata.getJSONObject("activityObj");
                            if (code == 200) {
                                // optString gives an empty string when DESCRIPTION is absent,
                                // which clears the box.
                                description.setText(obj.optString("DESCRIPTION"));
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
            // Empty text shows a toast and returns before any request is built or sent.
            if(StringUtil.empty(description.getText().toString())){
                ToastUtil.showToast(getActivity(),"请输入内容");
                return;
            }


            // Only CODE and DESCRIPTION go in the payload, posted to the same save endpoint the
            // main editor uses with its full field set.
            JSONObject obj = new JSONObject();
            obj.put("CODE",code);
            obj.put("DESCRIPTION",description.getText());

            params.put("data", obj.toString());
        }catch (Exception ex){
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
                                // Captured so the dismiss callback finishes the same host
                                // activity, leaving this screen only after the message has shown.
                                final Activity activity = getActivity();
                                ToastUtil.showToast(activity, msg, new ToastUtil.OnToastDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        activity.finish();
                                    }
                                });
                            }else{
                                // Other statuses only show the message; the screen stays open for
                                // another save.
                                ToastUtil.showToast(getActivity(), msg);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }
}
