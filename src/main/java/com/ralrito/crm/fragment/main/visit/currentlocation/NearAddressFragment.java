/*
 * Lists the accounts near a position. lon, lat and the visit date come from the activity's intent
 * and are posted to /api/activity/currAddressAccount, and the returned entries fill accountList,
 * the backing list of the CommonAdapter. The list is requested on creation, on resume and on
 * either pull gesture. Tapping an entry opens the current-location visit screen with the same
 * position and date plus that account's id. The pull view's last-updated label shows the time of
 * the latest response.
 */
package com.ralrito.crm.fragment.main.visit.currentlocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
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

/**
 * 附近地址
 */
@Route(path = "/ralrito/fragment/visit/nearAddress")
public class NearAddressFragment extends BaseFragment {
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private double lon;
	private double lat;
	private String time;
	/**
	 * Shared with the adapter, so loadAccList changes this list in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<Account> accountList = new ArrayList<Account>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_visit_neara_address_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHeaderTitle("附近地址");

		Intent intent =getActivity().getIntent();
		lon = intent.getDoubleExtra("lon",0);
		lat =intent.getDoubleExtra("lat", 0);
		time = intent.getStringExtra("visitTime");

		mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down and pull-up both send the same request with no page parameter, so
				// pull-up reloads the whole list.
				loadAccList(lon,lat,time);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					loadAccList(lon,lat,time);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		// Each row shows only the account name, using list_item's title view.
		listView.setAdapter(new CommonAdapter<Account>(getActivity(),
				accountList) {
			@Override
			public int getLayoutId(Account item) {
				return R.layout.list_item;
			}

			@Override
			public void convert(ViewHolder holder, Account item) {
				holder.setText(R.id.title, item.getAccName());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast relies on the adapter returning the Account objects from accountList.
				Account acc =(Account)parent.getItemAtPosition(position);
				// Navigation carries no request code, so nothing comes back to this screen from
				// the visit page.
				ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/visit/currLocationVisit").
						withDouble("lon",lon).
						withDouble("lat",lat).
						withString("visitTime",time).
						withString("accountId",acc.getAccId()).
						navigation();
			}
		});

	    loadAccList(lon, lat,time);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onActivityCreated, so the list is requested again on first display
		// and on every return from the visit page.
		loadAccList(lon, lat,time);
	}


	/**
	 * 拜访中的 附近列表
	 * @param lon 经度
	 * @param lat 纬度
	 * @param time 时间
	 */
	public void loadAccList(double lon, double lat, String time) {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			if(StringUtils.isEmpty(String.valueOf(lon))){
				ToastUtil.showToast(getActivity(),"经度不能为空");
				return;
			}else if(StringUtils.isEmpty(String.valueOf(lat))){
				ToastUtil.showToast(getActivity(),"纬度不能为空");
				return;
			}else{
				params.put("lon", lon);
				params.put("lat", lat);
				params.put("time",time);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		client.postCache(Config.getUrlHost() + "/api/activity/currAddressAccount",
				params, new CacheAsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showLoading("加载中，请稍后...");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						hideLoading();
					}

					@Override
					public void onCustomSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onCustomSuccess(statusCode, headers, responseBody);
						try {
							String result = new String(responseBody);
							LogUtil.d("login result:" + result);

							JSONObject json = new JSONObject(result);
							LogUtil.d("a==ttva1=json" + json);
							JSONObject data = json.getJSONObject("data");
							LogUtil.d("a==ttva1=data" + data);

							long code = json.getLong("code");
							String message = json.getString("message");

							if (code == 200L) {
								// optJSONArray returns null when taccList is absent; the length
								// call then throws into the catch, and the finally still closes
								// the indicators.
								JSONArray taccList = data.optJSONArray("taccList");
								// An empty array leaves the previous entries in place. For
								// example, three accounts from an earlier load stay visible after
								// an empty response.
								if (taccList.length() > 0) {
									accountList.clear();
									for (int h = 0; h < taccList.length(); h++) {
										JSONObject obj = taccList.optJSONObject(h);
										Account acc = new Account();
										acc.setAccId(obj.optString("ACCOUNTID"));
										acc.setAccName(obj.optString("ACCOUNTNAME"));
										acc.setAccAddress(obj.optString("ADDRESS"));
										// optDouble gives NaN when LON or LAT is absent.
										acc.setLon(obj.optDouble("LON"));
										acc.setLat(obj.optDouble("LAT"));

										accountList.add(acc);
									}
								}

								((CommonAdapter<Account>) listView
										.getAdapter()).notifyDataSetChanged();

							} else {
								ToastUtil.showToast(getActivity(),message);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						} finally{
							// Both refresh indicators are closed in finally so a failed parse does
							// not leave the list stuck refreshing; a network failure reaches this
							// method too, through the base handler's onFailure.
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							setLastUpdateTime();
						}
					}

				}, Config.COMMON_NO_CACHE);
	}


	/**
	 * 设置下拉刷新显示的更新时间
	 */
	private void setLastUpdateTime() {
		// The label shows when the last response was handled, not when the data changed on the
		// server.
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}
}
