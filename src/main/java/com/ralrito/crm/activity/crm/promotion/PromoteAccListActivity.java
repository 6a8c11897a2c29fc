/*
 * Multi-select picker for accounts that receives preselected accounts in the "accList" extra. It
 * loads the account list page by page from the server into an AccCheckBoxAdapter and ticks every
 * row whose ACCOUNTID matches a preselected account. Tapping a row toggles its tick, and typing in
 * the search box filters the adapter. Pull-down and pull-up both fetch the next page through one
 * shared currPage counter and append the result. The header's right text returns the ticked
 * accounts with result code 100020.
 */
package com.ralrito.crm.activity.crm.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.AccCheckBoxAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Account;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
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

@Route(path = "/ralrito/crm/promotion/promoteAccList")
public class PromoteAccListActivity extends IBaseActivity{
	
	private TextView commonHeaderLeftText;
	private TextView commonHeaderRightText;
	private ImageView commonBackButonimg;
    private Button confirm_button;
	private Button cancel_button;
	
	/**
	 * Next page to request, starting at 1; both loaders read and advance it, and only a request
	 * failure steps it back.
	 */
	private int currPage = 1;
	/**
	 * Sent as the "size" parameter of every page request.
	 */
	private int pageSize = 20;
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private AccCheckBoxAdapter accListAdapter;
	
	private ClearEditText con_search;
	private Intent lastIntent;
	
	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.promotion_acc_list);
		
		super.onCreate(savedInstanceState);
	    CommonView.setHeaderTitle(this, getResources().getString(R.string.visit_acc_list));
	    commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
	    commonHeaderLeftText.setVisibility(View.VISIBLE);
	    commonBackButonimg =(ImageView)findViewById(R.id.id_common_header_left_img);
	    commonBackButonimg.setImageResource(R.drawable.common_return);
		commonBackButon.setVisibility(View.VISIBLE);
		commonHeaderRightText=(TextView)findViewById(R.id.id_common_header_right_text);
		commonHeaderRightText.setVisibility(View.VISIBLE);
		commonHeaderRightText.setText(R.string.dl_ok);
		
		Intent intent = getIntent();
		// A final copy, so that the refresh listeners, the loaders and the confirm handler all see
		// the same preselection; a missing extra leaves it empty, so no row starts ticked.
		final ArrayList<Account> accList = new ArrayList<Account>();
		ArrayList<Account> passedAccList = (ArrayList<Account>)intent.getSerializableExtra("accList");
		if (passedAccList!=null) {
			accList.addAll(passedAccList);
		}
		
		confirm_button = (Button)findViewById(R.id.confirm_button);
		cancel_button = (Button)findViewById(R.id.cancel_button);
		
		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPullDownDynamicList(accList);
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPullUpDynamicList(accList);
			}
			
		});
		// Without this, only the pull-down gesture would trigger loads.
		mPullListView.setPullLoadEnabled(true);
		
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(this.getApplicationContext().getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);
		accListAdapter = new AccCheckBoxAdapter(mActivity);
		listView.setAdapter(accListAdapter);
		
		// The first load asks for page 1 and leaves currPage at 2.
		loadPullDownDynamicList(accList);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Account item = (Account)parent.getItemAtPosition(position);
				// The tick is stored on the Account object itself, so it survives filtering and is
				// what the confirm handler later reads from the adapter's data.
				boolean checked = item.isCheck();
				checked=!checked;
				try{
					item.setCheck(checked);
					accListAdapter.notifyDataSetChanged();
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		commonHeaderRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ticked rows held by the adapter, then the preselected accounts on pages not
				// yet loaded.
				List<Account> list = accListAdapter.getData();
				List<Account> result = new ArrayList<Account>();
				for (Account m : list) {
					if (m.isCheck()) {
						result.add(m);
					}
				}
				accListAdapter.addUnloaded(result, accList);
				// The launching intent is reused as the result carrier, and the ticked accounts
				// replace its "accList" extra.
				lastIntent = getIntent();
				lastIntent.putExtra("accList", (Serializable)result);
				setResult(100020, lastIntent);
		        finish();
			}
		});
        
		con_search=(ClearEditText)findViewById(R.id.con_search);
		con_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Each text change, including clearing the box, is run through the adapter's
				// Filter, so the visible rows follow the current text.
				accListAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		con_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					FocusUtil.getFocus(con_search);
				} else {
					FocusUtil.lostFocus(con_search);
				}
			}
		});

		con_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.con_search:
					EditText et = (EditText) v;
					// A tap that finds the cursor hidden gives the field focus through FocusUtil,
					// in the same way as the focus listener above.
					if (!et.isCursorVisible()) {
						FocusUtil.getFocus(et);
					}
					break;
				default:
					break;
				}
			}

		});
	}
	
	/**
	 * 设置上次刷新时间
	 */
	private void setLastUpdateTime() {
		// The label shows the time of the last completed pull-down; pull-up completions leave it
		// unchanged.
		String text = FocusUtil.formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	/**
	 * 下拉刷新，加载动态数据
	 */
	private void loadPullDownDynamicList(final ArrayList<Account> aList) {
		
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		// currPage is incremented after it is read, so the first load asks for page 1 and every
		// later call moves one page forward; a failed request steps it back.
		params.put("page", "" + (currPage++));
		params.put("size", "" + pageSize);

		String url = Config.getUrlHost() + "/api/activity/accountList";
		// Expects a reply of the form code, message, data.accList.list, where each item has
		// ACCOUNTID, ACCOUNTNAME, LAT and LON. Because "data" is read before the code is checked,
		// a reply without it goes straight to the catch block.
		client.getCache(url, params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String result = new String(bytes);
					LogUtil.d("result:" + result);
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");
					long code = json.getLong("code");
					String message = json.getString("message");
					// A code other than 200, or an empty list, leaves the adapter untouched, while
					// currPage stays advanced, so the next pull asks for the page after it.
					if (code == 200) {
						JSONObject accListPage = data.getJSONObject("accList");
						JSONArray arr = accListPage.getJSONArray("list");
						if (arr.length() > 0) {
							final List<Account> accList = new ArrayList<Account>();
							for (int j = 0; j < arr.length(); j++) {
								LogUtil.d("j==123:" + j);
								JSONObject item = arr.getJSONObject(j);
								Account acc = new Account();
								acc.setAccId(item.getString("ACCOUNTID"));
								acc.setAccName(item.getString("ACCOUNTNAME"));
								acc.setLat(item.getDouble("LAT"));
								acc.setLon(item.getDouble("LON"));
								// Each row is compared with every preselected account by id. For
								// example, if preselected ids are X and Y and the row's id is Y,
								// the row starts ticked.
								for (Account account : aList) {
									if(account.getAccId().equals(item.optString("ACCOUNTID"))){
										acc.setCheck(true);
									}
								}
								accList.add(acc);
							}
							// The rows are built on the response callback and handed to the main
							// thread. Re-setting the adapter after appending makes the list redraw
							// from the new data.
							runOnUiThread(new Runnable() {
								public void run() {
									accListAdapter.addAdapterData(accList);
									listView.setAdapter(accListAdapter);
								}
							});
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Runs on success, on a non-200 code and on a parse error, so the pull-down
					// indicator always stops once a response arrives.
					mPullListView.onPullDownRefreshComplete();
					setLastUpdateTime();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,
					Throwable throwable) {
				// Undoes the increment made when the request was built. For example, page 3 is
				// requested, leaving currPage at 4; the failure brings it back to 3, so the next
				// pull retries page 3.
				currPage--;
				mPullListView.onPullDownRefreshComplete();
			}

			@Override
			public void onStart() {
			}

		}, Config.COMMON_NO_CACHE);
	}
	
	/**
	 * 上拉加载更多，加载动态数据
	 */
	private void loadPullUpDynamicList(final ArrayList<Account> aList) {
		// Builds the same request as the pull-down loader and advances the same counter, so the
		// two gestures never fetch the same page twice in a row.
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("page", "" + (currPage++));
		params.put("size", "" + pageSize);

		String url = Config.getUrlHost() + "/api/activity/accountList";
		client.getCache(url, params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String result = new String(bytes);
					LogUtil.d("result:" + result);
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");
					long code = json.getLong("code");
					String message = json.getString("message");
					if (code == 200) {
						JSONObject accListPage = data.getJSONObject("accList");
						JSONArray arr = accListPage.getJSONArray("list");
						if (arr.length() > 0) {
							final List<Account> accList = new ArrayList<Account>();
							for (int j = 0; j < arr.length(); j++) {
								LogUtil.d("j==123:" + j);
								JSONObject item = arr.getJSONObject(j);
								Account acc = new Account();
								acc.setAccId(item.getString("ACCOUNTID"));
								acc.setAccName(item.getString("ACCOUNTNAME"));
								acc.setLat(item.getDouble("LAT"));
								acc.setLon(item.getDouble("LON"));
								for (Account account : aList) {
									if(account.getAccId().equals(item.optString("ACCOUNTID"))){
										acc.setCheck(true);
									}
								}
								accList.add(acc);
							}
							runOnUiThread(new Runnable() {
								public void run() {
									accListAdapter.addAdapterData(accList);
									// Unlike the pull-down path, the adapter stays set and is only
									// notified, so the list keeps its scroll position after the
									// appended rows arrive.
									accListAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Only the pull-up indicator is stopped here, and the last-update label is
					// left as it was.
					mPullListView.onPullUpRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,
					Throwable throwable) {
				// Steps back the shared counter in the same way as the pull-down failure handler.
				currPage--;
				mPullListView.onPullUpRefreshComplete();
			}

			@Override
			public void onStart() {
			}

		}, Config.COMMON_NO_CACHE);
	}
}
