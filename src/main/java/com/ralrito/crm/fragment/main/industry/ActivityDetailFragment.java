/*
 * Shows one activity record chosen by the "code" extra of the hosting activity's intent, with the
 * "headName" extra as the page title. onActivityCreated builds the view and compares the current
 * user id with the "createrId" extra to decide whether the edit row or the sign-up row is shown.
 * It then calls loadData, which posts the code and writes the reply's fields into nine TextViews.
 * Pulling the scroll view down or up calls loadData again with the same code. The edit button
 * reopens the addActivity route with the same code and headName.
 */
package com.ralrito.crm.fragment.main.industry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

@Route(path = "/ralrito/fragment/industry/activityDetail")
public class ActivityDetailFragment extends BaseFragment implements View.OnClickListener {
	Intent lastIntent;
	/**
	 * Set once from the intent in onActivityCreated, then reused by every reload and by the edit
	 * navigation.
	 */
	private String code;
	private String headName;
	private PullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
	
	private TextView actName;
	private TextView userName;
	private TextView orgName;
	private TextView startDate;
	private TextView endDate;
	private TextView actAdd;
	private TextView limitCount;
	private TextView actAmt;
	private TextView hotline;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.visit_visitdetail, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The values come from the intent that started the hosting activity, not from fragment
		// arguments.
		lastIntent = getActivity().getIntent();
		code = lastIntent.getStringExtra("code");
		headName = lastIntent.getStringExtra("headName");
		// Kept local because it is only needed for the row choice below.
		String createrId = lastIntent.getStringExtra("createrId");
		
		setHeaderTitle(headName);
		
		mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData(code);
				// Completion is signalled as soon as the request is queued, because loadData
				// returns before the reply arrives.
				mPullScrollView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData(code);
				mPullScrollView.onPullUpRefreshComplete();
			}
		});
		mScrollView = mPullScrollView.getRefreshableView();
		// The detail content is placed inside the refreshable ScrollView, which accepts only one
		// direct child, so this is its only addView.
		View inflaterView = LayoutInflater.from(getActivity()).inflate(R.layout.industry_act_detail_content, null);
		mScrollView.addView(inflaterView);


		// These lookups run after addView so that views in the added content layout can be reached
		// through getView().
		getView().findViewById(R.id.description_row).setOnClickListener(this);
		getView().findViewById(R.id.edit).setOnClickListener(this);
		getView().findViewById(R.id.signUp).setOnClickListener(this);
		
		
		actName = (TextView)getView().findViewById(R.id.actName);
		userName = (TextView)getView().findViewById(R.id.userName);
		orgName = (TextView)getView().findViewById(R.id.orgName);
		startDate = (TextView)getView().findViewById(R.id.startDate);
		endDate = (TextView)getView().findViewById(R.id.endDate);
		actAdd = (TextView)getView().findViewById(R.id.actAdd);
		limitCount = (TextView)getView().findViewById(R.id.limitCount);
		actAmt = (TextView)getView().findViewById(R.id.actAmt);
		hotline = (TextView)getView().findViewById(R.id.hotline);
		
		// The creator may edit the activity, everyone else may sign up
		if(AppContext.getInstance().getCurrentUserId().equals(createrId)){
			getView().findViewById(R.id.edit_row).setVisibility(View.VISIBLE);
		}else{
			// A missing createrId extra is null, and equals never matches null, so that case also
			// lands here.
			getView().findViewById(R.id.signUp_row).setVisibility(View.VISIBLE);
		}
		
		loadData(code);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.description_row) {
		}else if (v.getId() == R.id.edit) {
			 // Sends the same code and headName this fragment was opened with, under the
			 // ARouterUtil.Fragment route base.
			 ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/industry/addActivity")
			 .withString("code",code).withString("headName",headName).navigation();
		}else if (v.getId() == R.id.signUp) {
			
		}
		return;
	}
	
	/**
	 * Posts the record code and fills the fields from data.activityObj. The cache time passed to
	 * postCache is COMMON_NO_CACHE.
	 */
	public void loadData(String code){
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("code", code);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		client.postCache(Config.getUrlHost() + "/api/industryInform/training/view", params,
				new CacheAsyncHttpResponseHandler() {
					@Override
					public void onCustomSuccess(int statusCode, Header[] headers, byte[] body) {
						super.onCustomSuccess(statusCode, headers, body);
						try {
							String result = new String(body);
							LogUtil.d("add==result:" + result);
							JSONObject json = new JSONObject(result);
							// This local hides the field code and holds the reply's status, not
							// the record key.
							long code = json.getLong("code");
							// The value is discarded, but getString still throws if "message" is
							// absent, and then no field is updated.
							json.getString("message");
							// data and activityObj are read before the status check, so a reply
							// without them throws into the catch whatever its status.
							JSONObject dataJson = json.getJSONObject("data");
							JSONObject obj = dataJson.getJSONObject("activityObj");

							if (code == 200) {
								// optString gives an empty string for an absent key, so a missing
								// field blanks its view instead of throwing.
								actName.setText(obj.optString("NAME"));
								// The creator's name, from the contacts stored at login.
								userName.setText(UserUtils.getUserInfo(obj.optString("CREATEDBY")).getNick());
								orgName.setText(obj.optString("ORG_NAME"));
								startDate.setText(obj.optString("STARTDATE"));
								endDate.setText(obj.optString("ENDDATE"));
								actAdd.setText(obj.optString("ACTIVITY_ADD"));
								actAmt.setText(obj.optString("ACTIVITY_AMT"));
								limitCount.setText(obj.optString("LIMIT_COUNT"));
								hotline.setText(obj.optString("HOTLINE"));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, Config.COMMON_NO_CACHE);
	}

}
