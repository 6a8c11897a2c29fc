/*
 * Pages through the activity's account list from the server and lets the user toggle rows. Each
 * fetched account whose id matches one in the preselected "chooseAccList" extra is shown as
 * checked. Both loaders share currPage and append to the same adapter, and the pull-down loader
 * also runs once when the screen is created. There are three exits, and each gathers the checked
 * rows plus whatever addUnloaded contributes. The confirm button opens the all-accounts screen,
 * the search bar opens the search screen, and the back button returns the list directly with
 * result 100020. When a child screen answers 100020 with data, its "allAccList" is copied onto the
 * launching Intent and this screen finishes with the same code.
 */
package com.ralrito.crm.fragment.main.crm.promote.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.AccCheckBoxAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.widget.sort.ClearEditText;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 选择客户列表
 * 
 */
@Route(path = "/ralrito/crm/promotion/chooseAccListList")
public class ChooseAccListFragment extends BaseFragment {
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private AccCheckBoxAdapter accListAdapter;

	/**
	 * onActivityResult uses these request codes to tell which child screen answered.
	 */
	int REQUESET_CHOOSE_ACC_LIST = 10001;
	int REQUESET_SEARCH_CHOOSE_ACC_LIST = 10002;

	/**
	 * These fields are static, so they hold the views of the most recently created instance of
	 * this fragment.
	 */
	public static ImageView select_acc_img1,select_acc_img2,select_acc_img3;

	public static Button findAccList;

	ClearEditText clearEditText;

	/**
	 * Each request sends the current currPage and then increments it. For example, the first load
	 * asks for page 1, a pull-up asks for page 2, and a later pull-down asks for page 3, because
	 * pull-down never resets the counter to 1.
	 */
	private int currPage = 1, pageSize = 20;

	/**
	 * Kept so the back button and onActivityResult can return their result on the Intent that
	 * launched this screen.
	 */
	private Intent lastIntent;

	private RelativeLayout search_bar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_crm_promote_chooseacc_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHeaderTitle("选择客户列表");
		
		lastIntent = getActivity().getIntent();
		
		findAccList = (Button) getView().findViewById(R.id.findAccList);

		select_acc_img1 = (ImageView) getView().findViewById(R.id.select_acc_img1);
		select_acc_img2 = (ImageView) getView().findViewById(R.id.select_acc_img2);
		select_acc_img3 = (ImageView) getView().findViewById(R.id.select_acc_img3);

		// The caller always passes this list; both loaders and the three buttons loop over it.
		ArrayList<Account> chooseAccList = (ArrayList<Account>) lastIntent
				.getSerializableExtra("chooseAccList");
		
		mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPullDownDynamicList(chooseAccList);//下拉刷新
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPullUpDynamicList(chooseAccList);//上拉加载更多
			}
		});
		// Without this, onPullUpToRefresh never fires and only the pages fetched by pull-down
		// would appear.
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(getActivity().getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);//取消分隔线
		
		accListAdapter = new AccCheckBoxAdapter(getActivity());
		listView.setAdapter(accListAdapter);
		
		// The first page goes through the pull-down path, so a successful load also sets the
		// last-updated label.
		loadPullDownDynamicList(chooseAccList);
		
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The check flag is flipped in place on the adapter's Account, and every exit
				// handler reads this flag.
				Account acc = (Account) parent.getItemAtPosition(position);
				Boolean checked = acc.isCheck();
				try {
					acc.setCheck(!checked);

					accListAdapter.notifyDataSetChanged();

					accListAdapter.refreshAccList();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		findAccList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rows whose isCheck is true among the adapter's loaded data go into result.
				// The back and search handlers use the same filter.
				List<Account> list = accListAdapter.getData();
				List<Account> result = new ArrayList<Account>();
				for (Account m : list) {
					if (m.isCheck()) {
						result.add(m);
					}
				}
				// Forwards the checked accounts from the pages loaded so far, and the preselected
				// ones on pages not yet loaded.
				accListAdapter.addUnloaded(result, chooseAccList);
				// The list is sent under "chooseAccList", the key AllAccListFragment reads. That
				// screen answers with 100020, which onActivityResult handles.
				ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/promotion/allAccListList")//全部客户列表
						.withSerializable("chooseAccList", (Serializable) result)
						.navigation(getActivity(), REQUESET_CHOOSE_ACC_LIST);
			}
		});

		getView().findViewById(R.id.search_bar).setOnClickListener(new View.OnClickListener() {//搜索条
			@Override
			public void onClick(View v) {
				List<Account> list = accListAdapter.getData();
				List<Account> result = new ArrayList<Account>();
				for (Account m : list) {
					if (m.isCheck()) {
						result.add(m);
					}
				}
				accListAdapter.addUnloaded(result, chooseAccList);
				// The search screen receives the same combined list, but under the key
				// "searchChooseAccList".
				ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/crm/promotion/searchChooseAccList")//搜索客户列表
					.withSerializable("searchChooseAccList", (Serializable) result)
					.navigation(getActivity(), REQUESET_SEARCH_CHOOSE_ACC_LIST);
			}
		});

		commonBackButon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Account> list = accListAdapter.getData();
				List<Account> result = new ArrayList<Account>();
				for (Account m : list) {
					if (m.isCheck()) {
						result.add(m);
					}
				}
				accListAdapter.addUnloaded(result, chooseAccList);
				// The back button returns the selection without any child screen, using the same
				// key and result code the child paths forward. The caller therefore sees one
				// format either way.
				lastIntent.putExtra("allAccList", (Serializable) result);
				getActivity().setResult(100020, lastIntent);
				getActivity().finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a 100020 result with data passing StringUtil.notEmpty is forwarded. Any other
		// result, such as the standard canceled code when the user backs out of the child, leaves
		// this screen open.
		if (requestCode == REQUESET_CHOOSE_ACC_LIST && resultCode == 100020 && StringUtil.notEmpty(data)) {//全部客户列表弹框
			ArrayList<Account> allAccList = (ArrayList<Account>) data.getSerializableExtra("allAccList");
			// This replaces any "allAccList" already on the launching Intent with the child's
			// selection.
			lastIntent.putExtra("allAccList", allAccList);
			getActivity().setResult(100020, lastIntent);
			getActivity().finish();
		}else if (requestCode == REQUESET_SEARCH_CHOOSE_ACC_LIST && resultCode == 100020 && StringUtil.notEmpty(data)) {//搜索客户列表弹框
			ArrayList<Account> allAccList = (ArrayList<Account>) data.getSerializableExtra("allAccList");
			lastIntent.putExtra("allAccList", allAccList);
			getActivity().setResult(100020, lastIntent);
			getActivity().finish();
		}
	}
	
	/**
	 * Fetches one page and appends it to the adapter, marking preselected accounts as checked.
	 */
	private void loadPullDownDynamicList(final ArrayList<Account> accList) {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("page", "" + currPage ++);//网络请求页数
		params.put("size", "" + pageSize);
		client.getCache(Config.getUrlHost() + "/api/activity/accountList", params, new CacheAsyncHttpResponseHandler() {//获取活动的客户列表
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("result:" + result);
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");
					long code = json.getLong("code");
					json.getString("message");
					// A code other than 200, or an empty list, adds no rows, but the finally block
					// still ends the refresh.
					if (code == 200) {
						JSONObject accListPage = data.getJSONObject("accList");//获取活动的客户列表
						JSONArray arr = accListPage.getJSONArray("list");
						if (arr.length() > 0) {
							List<Account> pageAccs = new ArrayList<Account>();
							for (int j = 0; j < arr.length(); j++) {
								LogUtil.d("j==123:" + j);
								JSONObject objs = arr.getJSONObject(j);
								Account acc = new Account();
								// getString and getDouble throw when a field is missing or not
								// numeric. That sends the whole page to the catch block, and rows
								// already built in pageAccs are dropped, because they are only
								// added to the adapter after the loop.
								acc.setAccId(objs.getString("ACCOUNTID"));//客户ID
								acc.setAccName(objs.getString("ACCOUNTNAME"));//客户名称
								acc.setLat(objs.getDouble("LAT"));//纬度
								acc.setLon(objs.getDouble("LON"));//经度
								// Preselected ids are compared with this row's ACCOUNTID. For
								// example, with preselected A1 and B2 and a page holding A1 and
								// C3, only A1 is checked.
								for(Account account:accList){
									if(account.getAccId().equals(objs.optString("ACCOUNTID"))){
										acc.setCheck(true);
									}
								}
								pageAccs.add(acc);
							}
							accListAdapter.addAdapterData(pageAccs);
							// Pull-down reattaches the adapter, while pull-up only calls
							// notifyDataSetChanged.
							listView.setAdapter(accListAdapter);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block stops the pull-down header even after a parse error. The
					// timestamp is updated only on this success callback, not in onFailure.
					mPullListView.onPullDownRefreshComplete();
                    setLastUpdateTime();
				}
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// currPage was already advanced before the request, so the next load asks for the
				// following page rather than this one.
				mPullListView.onPullDownRefreshComplete();
			}
		}, Config.COMMON_NO_CACHE);
	}


	/**
	 * Same parsing and preselection matching as the pull-down loader, but it ends the pull-up
	 * footer and does not touch the last-updated label.
	 */
	private void loadPullUpDynamicList(ArrayList<Account> accList) {

		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("page", "" + currPage ++);
		params.put("size", "" + pageSize);
		client.getCache(Config.getUrlHost() + "/api/activity/accountList", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("result:" + result);
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");
					long code = json.getLong("code");
					json.getString("message");
					if (code == 200) {
						JSONObject accListPage = data.getJSONObject("accList");
						JSONArray arr = accListPage.getJSONArray("list");
						if (arr.length() > 0) {
							List<Account> pageAccs = new ArrayList<Account>();
							for (int j = 0; j < arr.length(); j++) {
								LogUtil.d("j==123:" + j);
								JSONObject objs = arr.getJSONObject(j);
								Account acc = new Account();
								acc.setAccId(objs.getString("ACCOUNTID"));
								acc.setAccName(objs.getString("ACCOUNTNAME"));
								acc.setLat(objs.getDouble("LAT"));
								acc.setLon(objs.getDouble("LON"));
								for(Account account:accList){
									if(account.getAccId().equals(objs.optString("ACCOUNTID"))){
										acc.setCheck(true);
									}
								}
								pageAccs.add(acc);
							}
							accListAdapter.addAdapterData(pageAccs);
							accListAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mPullListView.onPullUpRefreshComplete();
				}
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mPullListView.onPullUpRefreshComplete();
			}
		}, Config.COMMON_NO_CACHE);
	}

	
	/**
	 * Formats the current time with FocusUtil and shows it as the pull header's last-updated text.
	 */
	private void setLastUpdateTime() {

		String text = FocusUtil.formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
}
