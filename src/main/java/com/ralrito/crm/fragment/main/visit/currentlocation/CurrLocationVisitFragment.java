/*
 * Screen for recording a visit at the current position. It reads lon, lat, the visit date and the
 * account id from the host activity's intent, fills the detail area from
 * /api/activity/currentVisit, and prefills the visit address from /api/map/geocoder. Tapping the
 * address row opens the visit-address picker under request code 10001, and a picker result with
 * code 100020 replaces the address text. Saving posts the form to /api/activity/addCurrentVisit
 * and finishes the activity once the success toast is dismissed. For a visit date other than
 * today, the address, address-row and note inputs are disabled and no save label is set.
 */
package com.ralrito.crm.fragment.main.visit.currentlocation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前位置 拜访界面
 */
@Route(path = "/ralrito/fragment/visit/currLocationVisit")
public class CurrLocationVisitFragment extends BaseFragment {
	private PullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
	private TextView tLat,tLon,visitAddress,accName,accAddress;;
	private EditText addressName,editNote;
	private String time;
	private String accountId;
	private double lon,lat;
	/**
	 * Request code for the visit-address picker, matched again in onActivityResult.
	 */
	int REQUESET_VISITADDRESS = 10001;
	private List<Account> accountList = new ArrayList<Account>();
	/**
	 * Nearby addresses from the last geocoder response; loadVisitAddress clears it before each
	 * request and refills it in the callback.
	 */
	List<Account> visitAddList = new ArrayList<Account>();
    private RelativeLayout visitAddress_row;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout_ attributes on the layout's root element are not applied
		// from the container.
		return inflater.inflate(R.layout.layout_visit_currlocationvisit, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHeaderTitle("当前位置拜访");

		// The pull view is found through the activity's view tree; the content inflated below is
		// added into its scroll view, so the later getView() lookups reach the form fields.
		mPullScrollView = (PullToRefreshScrollView) getActivity().findViewById(R.id.pull_refresh);
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// loadDetail only starts an asynchronous request, so the refresh indicator closes
				// here before the response arrives.
				loadDetail(lon,lat,time,accountId);
				mPullScrollView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}
		});

		mScrollView = mPullScrollView.getRefreshableView();

		View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_visit_currlocationvisit_content, null);
		mScrollView.addView(v);

		Intent intent =getActivity().getIntent();
		// Missing extras give 0 for lon and lat and null for visitTime and accountId.
		lon = intent.getDoubleExtra("lon",0);
		lat =intent.getDoubleExtra("lat", 0);
		time = intent.getStringExtra("visitTime");
		accountId = intent.getStringExtra("accountId");
		addressName = (EditText) getView().findViewById(R.id.addressName);
		visitAddress = (TextView) getView().findViewById(R.id.visitAddress);
		tLon = (TextView) getView().findViewById(R.id.tLon);
		tLat = (TextView) getView().findViewById(R.id.tLat);
		editNote = (EditText) getView().findViewById(R.id.editNote);
		accName= (TextView) getView().findViewById(R.id.accName);
		accAddress= (TextView) getView().findViewById(R.id.accAddress);
		visitAddress_row = (RelativeLayout) getView().findViewById(R.id.visitAddress_row);
		visitAddress_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current coordinates and the shown address go to the picker, and its answer
				// comes back through onActivityResult under REQUESET_VISITADDRESS.
				ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/fragment/visit/visitAddress").
						withDouble("lon",lon).
						withDouble("lat",lat).
						withString("visitAddress",visitAddress.getText().toString()).
					navigation(getActivity(),REQUESET_VISITADDRESS);
			}
		});

		// The visit time is parsed with the pattern yyyy-MM-dd and compared with the current day.
		if(DateFormatUtil.isToDay(DateFormatUtil.parse(time,"yyyy-MM-dd"))){
			//只有今天
			setRightText(" 保存");
		}else{
			addressName.setEnabled(false);
			visitAddress_row.setEnabled(false);
			editNote.setEnabled(false);
		}

		// Both requests run in parallel. onResume follows this method in the fragment lifecycle
		// and requests the detail again.
		loadDetail(lon,lat,time,accountId);
		loadVisitAddress(lon,lat);
	}

	@Override
	protected void onRightPressed() {
		super.onRightPressed();
		// Save is posted first, then the nearby addresses are queried again; that query only
		// writes the address field while it is empty, so a typed or picked address stays.
		currLocationSave(lon,lat,time,accountId);
	  	loadVisitAddress(lon,lat);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadDetail(lon,lat,time,accountId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result with code 100020 from this picker counts; the try below absorbs a null or
		// absent "accObject" extra.
		if(requestCode == REQUESET_VISITADDRESS && resultCode == 100020){
			if(StringUtil.notEmpty(data)){
				Account visitAdd = (Account)data.getSerializableExtra("accObject");
				try {
					visitAddress.setText(visitAdd.getAccAddress());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 当前位置详细信息
	 * @param lon 经度
	 * @param lat 纬度
	 * @param time 时间
	 * @param accId 客户id
	 */
	public void loadDetail(double lon, double lat, String time,String accId) {
		// Posts lon, lat, time and accountId. On code 200 it shows the server's lon and lat and
		// the account's ACCOUNTNAME and ADDRESS from data.tacc; any other code shows the server
		// message as a toast.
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
				params.put("accountId", accId);
			}


		}catch(Exception ex){
			ex.printStackTrace();
		}
		client.postCache(Config.getUrlHost() + "/api/activity/currentVisit",
				params, new CacheAsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// The loading dialog opened in onStart is closed in onFinish, which
						// follows both success and failure.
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
							// "data" must be a JSON object even when code is not 200; otherwise
							// getJSONObject throws, and the catch swallows it without showing the
							// message toast.
							JSONObject data = json.getJSONObject("data");
							LogUtil.d("a==ttva1=data" + data);

							long code = json.getLong("code");
							String message = json.getString("message");

							if (code == 200L) {

								JSONObject tacc = data.getJSONObject("tacc");
								String locationLon = data.getString("lon");
								String locationLat = data.getString("lat");
								tLon.setText(locationLon);
								tLat.setText(locationLat);
								// optString yields an empty string for an absent key, so a missing
								// name or address blanks the label instead of throwing.
								accName.setText(tacc.optString("ACCOUNTNAME"));
								accAddress.setText(tacc.optString("ADDRESS"));
							} else {
								ToastUtil.showToast(getActivity(),message);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						} finally{
							setLastUpdateTime();
						}
					}

				}, Config.COMMON_NO_CACHE);
	}
	//根据 lon lat 查询周边地址
	public void loadVisitAddress(double lon,double lat){
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		// The list is cleared before the request, so results from an earlier call do not pile up
		// with the new ones.
		visitAddList.clear();
		try {
			// Coordinates go as strings in the query of a GET request, unlike the POST bodies
			// elsewhere, which take the doubles directly.
			params.put("lon", String.valueOf(lon));
			params.put("lat", String.valueOf(lat));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		client.getCache(Config.getUrlHost() + "/api/map/geocoder",
				params, new CacheAsyncHttpResponseHandler() {
					@Override
					public void onCustomSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onCustomSuccess(statusCode, headers, responseBody);

						try {
							String result = new String(responseBody);
							LogUtil.d("add==result:" + result);

							JSONObject json = new JSONObject(result);

							long code = json.getLong("code");
							json.getString("message");
							if (code == 200L) {
								// Each element of the data array becomes an Account that carries
								// only its "addr" as the address.
								JSONArray arr = json.getJSONArray("data");
								for (int j = 0; j < arr.length(); j++) {
									JSONObject objs = arr.getJSONObject(j);
									Account acc = new Account();
									acc.setAccAddress(objs.optString("addr"));
									visitAddList.add(acc);
								}
								LogUtil.d("vv=visitAddList"+visitAddList.size());
								// Only an empty address field is prefilled, and with the first
								// result. For example, with three addresses returned and nothing
								// typed, the field shows the first one.
								if(visitAddList.size() > 0 && StringUtil.empty(visitAddress.getText().toString())){
									LogUtil.d("vv=visitAddList1");
									for(int v=0;v<visitAddList.size();v++){
										visitAddress.setText(visitAddList.get(0).getAccAddress());
										LogUtil.d("vv=visitAddList2"+visitAddList.get(0).getAccAddress());
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				}, Config.COMMON_NO_CACHE);
	}

	/**
	 * 当前位置拜访界面 保存入口
	 * @param lon 经度
	 * @param lat 纬度
	 * @param time 时间
	 * @param accId 客户id
	 */
	public void currLocationSave(double lon, double lat, String time,String accId) {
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
				params.put("accountId", accId);
				// ADDRESS comes from the free-text name field and VISITADDRESSNAME from the picked
				// or prefilled address; type is always sent as "0".
				params.put("ADDRESS", addressName.getText().toString());
				params.put("VISITADDRESSNAME", visitAddress.getText().toString()); //拜访地址
				params.put("type","0");
				params.put("note", editNote.getText().toString());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		client.postCache(Config.getUrlHost() + "/api/activity/addCurrentVisit",
				params, new CacheAsyncHttpResponseHandler() {

					@Override
					public void onCustomSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onCustomSuccess(statusCode, headers, responseBody);
						try {
							String result = new String(responseBody);
							LogUtil.d("login result:" + result);

							JSONObject json = new JSONObject(result);
							long code = json.getLong("code");
							String message = json.getString("message");

							if (code == 200L) {
								// The activity is captured when the response arrives, and the
								// dismiss callback finishes that same instance.
								final Activity activity = getActivity();
								ToastUtil.showToast(activity,message, new ToastUtil.OnToastDismissListener() {
									@Override
									public void onDismiss() {
										// 返回上页
										activity.finish();
									}
								});
							} else {
								ToastUtil.showToast(getActivity(),message);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						} finally{
							setLastUpdateTime();
						}
					}

				}, Config.COMMON_NO_CACHE);
	}

	private void setLastUpdateTime() {
		formatDateTime(System.currentTimeMillis());
	}

	/**
	 * A zero timestamp gives an empty string; any other value is formatted as month-day
	 * hour:minute in the default locale and time zone.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}
}
