/*
 * Shows the contacts of the account passed in the launching intent, lets the user narrow them by
 * typing, and hands the tapped contact back to the caller as JSON. onCreate sets up the header,
 * the pull-to-refresh list and its adapter, then starts a pull-down load; onResume loads again, so
 * contacts added on the add screen show up on return. Both load methods call the same endpoint
 * without cache. On code 200 with a non-empty "recordList" they pass the rows to the adapter on
 * the UI thread, and each stops its own refresh indicator on success, error or failure.
 */
package com.ralrito.crm.activity.visitactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.ConListAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.FocusUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.widget.sort.ClearEditText;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 联系人列表界面
 */
@Route(path = "/ralrito/crm/Visitativity/conList")
public class ConListActivity extends IBaseActivity {
	/**
	 * Search box whose text is fed to the adapter's filter on every change.
	 */
	private ClearEditText con_search;
	private ImageView commonBackButonimg;// 返回按钮图标
	private TextView commonHeaderLeftText;
	private TextView commonHeaderRightText;
	private ListView listView;
	private ConListAdapter conListAdapter;
	/**
	 * Read from the launching intent in onCreate and passed to both load methods; the add button
	 * forwards it to the add-contact screen.
	 */
	String accountid;
	String visitId;
	/**
	 * The launching intent, filled with the chosen contact and sent back as the result.
	 */
	private Intent lastIntent;
	private PullToRefreshListView mPullListView;	
	private int currPage = 1;
	private int pageSize = 10;   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; commonBackButon below is not assigned in this
		// file, so it is a field of the base class.
		setContentView(R.layout.visit_con_list);
		super.onCreate(savedInstanceState);
		CommonView.setHeaderTitle(this, getResources().getString(R.string.visit_object));
		commonHeaderLeftText = (TextView) findViewById(R.id.id_common_header_left_text);
		commonHeaderLeftText.setVisibility(View.VISIBLE);
		commonBackButonimg = (ImageView) findViewById(R.id.id_common_header_left_img);
		commonBackButonimg.setImageResource(R.drawable.common_return);
		commonBackButon.setVisibility(View.VISIBLE);
		commonHeaderRightText = (TextView) findViewById(R.id.id_common_header_right_text);
		commonHeaderRightText.setVisibility(View.VISIBLE);
		commonHeaderRightText.setText(R.string.visit_doctor_add);

		Intent intent = getIntent();
		accountid = intent.getStringExtra("accountid");
		visitId = intent.getStringExtra("visitId");
		intent.getStringExtra("time");
		
		
		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
		// Pull-down reloads the list; pull-up asks again with an empty contact name.
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			    //下拉刷新
				loadPullDownDynamicList(accountid,visitId,"");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			    //上推加载
				loadPullUpDynamicList(accountid,visitId,"");
			}
		});
		// Turns on pull-up loading in addition to pull-down.
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(getApplicationContext().getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);
		
		conListAdapter = new ConListAdapter(getApplicationContext());
		listView.setAdapter(conListAdapter);
		// First load; onResume runs right after onCreate and loads again, so a fresh start sends
		// two requests.
		loadPullDownDynamicList(accountid,visitId,"");	
		CommonView.setListEmptyView(listView);
		// Each row holds a JSONObject set by the load methods. It is returned as a string under
		// "visitObject" with result code 100020.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//返回信息
				JSONObject obj = (JSONObject) parent.getItemAtPosition(position);
				// The launching intent is reused, so its own extras, such as accountid and
				// visitId, go back along with the selection.
				lastIntent = getIntent();
				lastIntent.putExtra("visitObject",obj.toString());
				setResult(100020, lastIntent);
				finish();
			}
		}
		);
		//点击添加
		commonHeaderRightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Started without expecting a result; the new contact appears because onResume
				// reloads the list.
				Intent intent = new Intent(ConListActivity.this,AddContactActivity.class);
				intent.putExtra("accountid",accountid);
				startActivity(intent);
				AnimationUtil.pushActivityAnimation(ConListActivity.this);	
			}
		});
		
		
		con_search = (ClearEditText) findViewById(R.id.con_search);
		// Only onTextChanged acts: each keystroke refilters the adapter with the full current
		// text.
		con_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				conListAdapter.getFilter().filter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, for example after adding a contact.
		loadPullDownDynamicList(accountid,visitId,"");
	}
	/**
	 * Shows the current time, formatted by FocusUtil, as the pull header's last-updated label.
	 */
	private void setLastUpdateTime() {
		Long timeInMil = System.currentTimeMillis();
		String timeUpdate = FocusUtil.formatDateTime(timeInMil);
		mPullListView.setLastUpdatedLabel(timeUpdate);
	}
	/**
	 * decription:下拉刷新加载联系人 <br>
	 */
	private void  loadPullDownDynamicList(String accountId,String visitId,String conName){
		//初始化访问
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("accountId", accountId);
		// Pull-down sends only accountId; Config.COMMON_NO_CACHE is passed as the cache option.
		client.getCache(Config.getUrlHost()+"/api/activity/addVisitDoctor", params, new CacheAsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onCustomSuccess(int statusCode, Header[] headers,
					byte[] response) {
					super.onCustomSuccess(statusCode, headers, response);
				try {
					// The bytes are decoded with the platform default charset.
					String result = new String(response);
					LogUtil.d("result:" + result);
					JSONObject respJson = new JSONObject(result);
					// Throws when "data" is missing or not an object. The catch below then leaves
					// the list as it was.
					JSONObject data = respJson.getJSONObject("data");
					long code =  respJson.getLong("code");
					respJson.getString("message");
					JSONArray array;
					// Only code 200 with at least one record replaces the rows. A response with 3
					// records gives a 3-item list, while an empty recordList keeps the rows
					// already shown.
					if(code == 200){
						array = data.getJSONArray("recordList"); 
						if (array.length() > 0) {
							final List<JSONObject> conList = new ArrayList<JSONObject>();
					    	for (int m = 0; m < array.length(); m++) {
								// optJSONObject yields null for entries that are not objects, and
								// those nulls are added as they are.
								JSONObject contact = array.optJSONObject(m);
								conList.add(contact);
							}
				           // The adapter is changed on the UI thread. Setting it on the ListView
				           // again makes the list rebind to the new data.
				           runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									conListAdapter.setAdapterData(conList);
					    	    	listView.setAdapter(conListAdapter);
								}
							});
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					// In finally, so the pull-down indicator stops even when parsing throws.
					mPullListView.onPullDownRefreshComplete();
					// The last-updated label is refreshed after every successful response,
					// including ones that failed to parse.
					setLastUpdateTime();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// On a network failure only the indicator stops; the rows and the timestamp stay
				// as they were.
				mPullListView.onPullDownRefreshComplete();
			}
		}, Config.COMMON_NO_CACHE);
	}
	/**
	 * decription:上推加载联系人 <br>
	 */
	private void  loadPullUpDynamicList(String accountId,String visitId,String conName){
		//初始化访问
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		// Unlike pull-down, this request also sends visitId and conName; the listener passes "" as
		// conName.
		RequestParams params = new CustomRequestParams();
		params.put("accountId",accountId);
		params.put("visitId",visitId);
		params.put("conName",conName);
		client.getCache(Config.getUrlHost()+"/api/activity/addVisitDoctor", params, new CacheAsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onCustomSuccess(int statusCode, Header[] headers,
					byte[] response) {
					super.onCustomSuccess(statusCode, headers, response);
				try {
					String result = new String(response);
					LogUtil.d("result:" + result);
					JSONObject respJson = new JSONObject(result);
					JSONObject data = respJson.getJSONObject("data");
					long code =  respJson.getLong("code");
					respJson.getString("message");
					JSONArray array;
					if(code == 200){
						array = data.getJSONArray("recordList"); 
						if (array.length() > 0) {
							final List<JSONObject> conList = new ArrayList<JSONObject>();
					    	for (int m = 0; m < array.length(); m++) {
								JSONObject contact = array.optJSONObject(m);
								conList.add(contact);
							}
				           runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The returned rows replace the adapter data instead of being
									// appended to it.
									conListAdapter.setAdapterData(conList);
					    	    	listView.setAdapter(conListAdapter);
								}
							});
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Stops the pull-up indicator; the last-updated label is not touched here.
					mPullListView.onPullUpRefreshComplete();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mPullListView.onPullUpRefreshComplete();
			}
		}, Config.COMMON_NO_CACHE);
	}
}
