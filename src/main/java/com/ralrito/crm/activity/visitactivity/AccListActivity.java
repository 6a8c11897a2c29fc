/*
 * Shows a paged, pull-to-refresh list of accounts fetched from /api/activity/accountList, filtered
 * by the accountid extra, and lets the user pick one. onCreate reads the launching intent, wires
 * up the list and the search bar, and starts the first page load. Pull-down reloads from page 1
 * and replaces the adapter contents, while pull-up fetches the next page and appends it, with both
 * loaders sharing the currPage counter. A tap either opens the visit detail screen or, depending
 * on the VISITTYPE extra, hands the chosen account back to the caller with result code 100020;
 * accounts picked on the search screen come back through onActivityResult and are returned the
 * same way.
 */
package com.ralrito.crm.activity.visitactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.AccListAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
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

@Route(path = "/ralrito/crm/Visitativity/accList")
public class AccListActivity extends IBaseActivity {
	private TextView commonHeaderLeftText;
	private ImageView commonBackButonimg;
	private ListView listView;
	private PullToRefreshListView mPullListView;
	private AccListAdapter accListAdapter;
	private View common_searcher;
	/**
	 * Launching intent, kept so the chosen account's id and name can be added to it and sent back
	 * as the result data.
	 */
	private Intent lastIntent;
	private double lon,lat;
	/**
	 * Holds "0" when the visit date is today and "1" otherwise; it is passed unchanged to the
	 * visit detail screen as its edit extra.
	 */
	private String edit;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.visit_acc_list);
		super.onCreate(savedInstanceState);

		lastIntent = getIntent();
		// time and visitTime below both read the same visitTime extra.
		final String time = lastIntent.getStringExtra("visitTime");
		final String accountid = lastIntent.getStringExtra("accountid");
		String accName = lastIntent.getStringExtra("accName");
		String visitTime = lastIntent.getStringExtra("visitTime");
		final String visitType = lastIntent.getStringExtra("VISITTYPE");
		lon = lastIntent.getDoubleExtra("lon", 0);
		lat = lastIntent.getDoubleExtra("lat", 0);
		common_searcher = findViewById(R.id.common_searcher);

		// With no accountid the list acts as a picker, so the title asks the user to choose;
		// otherwise the account's own name is shown.
		if(StringUtil.empty(accountid)){
			CommonView.setHeaderTitle(AccListActivity.this, "从列表中选择");
		}else{
			CommonView.setHeaderTitle(AccListActivity.this, accName);
		}
		// The search bar is hidden only when an account is fixed and no visit date was passed.
		if(StringUtil.notEmpty(accountid) && StringUtil.empty(visitTime)){
			common_searcher.setVisibility(View.GONE);
		}

		commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
		commonHeaderLeftText.setVisibility(View.VISIBLE);
		commonBackButonimg = (ImageView) findViewById(R.id.id_common_header_left_img);
		commonBackButonimg.setImageResource(R.drawable.common_return);
		commonBackButon.setVisibility(View.VISIBLE);
		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPullDownDynamicList(accountid);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPullUpDynamicList(accountid);
			}
		});
		// 如果需要支持自动分页, 需要这么设置
		mPullListView.setPullLoadEnabled(true);

		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(getApplicationContext().getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);

		accListAdapter = new AccListAdapter(getApplicationContext());
		listView.setAdapter(accListAdapter);

		// The first page is requested right away through the same method that pull-down uses,
		// which resets currPage to 1.
		loadPullDownDynamicList(accountid);

		// The time extra is parsed with the yyyy-MM-dd pattern; a visit dated today gives edit
		// "0", and any other day gives "1".
		if(DateFormatUtil.isToDay(DateFormatUtil.parse(time,"yyyy-MM-dd"))){
			edit = "0";
		}else{
			edit = "1";
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final Account acc = (Account)parent.getItemAtPosition(position);

				// VISITTYPE "0" opens the detail screen with the account's id and coordinates. Any
				// other value, including a missing extra, returns the account to the caller and
				// closes this screen.
				if("0".equals(visitType)){
					ARouterUtil.build("/ralrito/crm/Visitativity/visitDetail")
							.withString("time", time)
							.withString("accountid", acc.getAccId())
							.withDouble("lat", acc.getLat())
							.withDouble("lon", acc.getLon())
							.withString("edit",edit)
							.navigation();
				}else{
					lastIntent.putExtra("accId",acc.getAccId());
					lastIntent.putExtra("accName",acc.getAccName());
					// Result code 100020 is what the caller and onActivityResult below both use to
					// recognise a picked account.
					setResult(100020,lastIntent);
					finish();
				}

			}
		});

		findViewById(R.id.search_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search screen is started for a result under REQUESET_ACCSEARCH, carrying the
				// visit date and VISITTYPE along with it.
				ARouterUtil.build(ARouterUtil.Fragment +"/ralrito/fragment/visit/accSearch")
						.withString("visitTime",time)
						.withString("VISITTYPE",visitType)
						.navigation(mActivity,REQUESET_ACCSEARCH);
			}
		});

	}

	/**
	 * Instance field set at construction, so it already holds 10010 when the click listener set up
	 * in onCreate reads it.
	 */
	int REQUESET_ACCSEARCH = 10010;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a search result marked 100020 with non-null data is forwarded. Its searchAccId and
		// searchAccName are renamed to the accId and accName keys that this screen's own result
		// uses.
		if(requestCode == REQUESET_ACCSEARCH && resultCode == 100020 && StringUtil.notEmpty(data)){
			String accId = data.getStringExtra("searchAccId");
			String accName = data.getStringExtra("searchAccName");
			try{
				lastIntent.putExtra("accId",accId);
				lastIntent.putExtra("accName",accName);
				setResult(100020,lastIntent);
				finish();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 设置最后刷新成功的时间
	 */
	private void setLastUpdateTime() {
		// The label shows the current time as month-day followed by 24-hour hours and minutes.
		String text = formatDateTime( System.currentTimeMillis() );
		mPullListView.setLastUpdatedLabel( text );
	}

	private String formatDateTime(long time) {
		// A zero timestamp yields an empty label instead of the epoch date.
		if (0 == time) {
			return "";
		}

		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}




	/**
	 * Next page to request. Both loaders post-increment it while building the request, so after
	 * the first load it holds 2 and successive pull-ups ask for pages 2, 3 and so on. It advances
	 * as soon as the request is built, before any reply arrives.
	 */
	private int currPage = 1;
	private int pageSize = 10;

	private void loadPullDownDynamicList(final String accountid){
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		// 下拉刷新从第一页重新加载
		currPage = 1;
		params.put("page",  "" + currPage++);
		params.put("size", "" + pageSize);
		params.put("accid", accountid);

		client.getCache(Config.getUrlHost() + "/api/activity/accountList", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onStart() {

			}
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("result:"+result);
					JSONObject json = new JSONObject(result);
					// data is read before code is checked, so a reply without a data object throws
					// into the catch; the finally block still ends the refresh animation.
					JSONObject data = json.getJSONObject("data");

					long code = json.getLong("code");
					// The message value is discarded, but getString still throws if the key is
					// absent, which sends control to the catch.
					json.getString("message");
					if(code==200){
						// Expected shape: data.accList.list, an array of objects with ACCOUNTID,
						// ACCOUNTNAME, ADDRESS, LAT and LON. A missing key in any item abandons
						// the whole page.
						JSONObject accListData = data.getJSONObject("accList");
						JSONArray accArr = accListData.getJSONArray("list");
						// An empty page leaves the rows already on screen untouched.
						if(accArr.length()>0){
							List<Account> accList = new ArrayList<Account>();
							for (int j = 0; j < accArr.length(); j++) {
								LogUtil.d("j==123:"+j);
								JSONObject item = accArr.getJSONObject(j);
								Account acc = new Account();
								acc.setAccId(item.getString("ACCOUNTID"));
								acc.setAccName(item.getString("ACCOUNTNAME"));
								acc.setAccAddress(item.getString("ADDRESS"));
								acc.setLat(item.getDouble("LAT"));
								acc.setLon(item.getDouble("LON"));
								accList.add(acc);
							}
							// Pull-down replaces the adapter contents instead of appending, then
							// re-attaches the adapter to redraw the list.
							accListAdapter.setAdapterData(accList);
							listView.setAdapter(accListAdapter);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mPullListView.onPullDownRefreshComplete();
					setLastUpdateTime();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure only the spinner is stopped; the last-update label keeps its earlier
				// time.
				mPullListView.onPullDownRefreshComplete();
			}
		}, Config.COMMON_NO_CACHE);
	}

	/**
	 * 加载上拉列表
	 */
	private void loadPullUpDynamicList(final String accountid){

		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		// Uses the page number left by the previous load, then advances it.
		params.put("page",  "" + currPage++);
		params.put("size", "" + pageSize);
		params.put("accid", accountid);

		client.getCache(Config.getUrlHost() + "/api/activity/accountList", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onStart() {

			}
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("result:"+result);
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");

					long code = json.getLong("code");
					json.getString("message");
					if(code==200){
						JSONObject accListData = data.getJSONObject("accList");
						JSONArray accArr = accListData.getJSONArray("list");
						if(accArr.length()>0){
							List<Account> accList = new ArrayList<Account>();
							for (int j = 0; j < accArr.length(); j++) {
								LogUtil.d("j==123:"+j);
								JSONObject item = accArr.getJSONObject(j);
								Account acc = new Account();
								acc.setAccId(item.getString("ACCOUNTID"));
								acc.setAccName(item.getString("ACCOUNTNAME"));
								acc.setAccAddress(item.getString("ADDRESS"));
								acc.setLat(item.getDouble("LAT"));
								acc.setLon(item.getDouble("LON"));
								accList.add(acc);
							}
							// Pull-up appends to the existing rows and notifies the adapter, so
							// earlier pages stay visible.
							accListAdapter.addAdapterData(accList);
							accListAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The last-update label is refreshed only on pull-down, not here.
					mPullListView.onPullUpRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mPullListView.onPullUpRefreshComplete();
			}
		}, Config.COMMON_NO_CACHE);
	}

}
