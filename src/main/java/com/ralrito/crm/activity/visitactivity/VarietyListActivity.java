/*
 * Lets the user pick varieties from a server list, check or uncheck rows, narrow them by search
 * text, and send the checked rows back to the caller. The caller's earlier choices arrive under
 * the "varietyList" extra and are copied into a local selection list. The refresh listener, the
 * row-tap listener and both load methods all share that list. Every load, whether first, pull-down
 * or pull-up, fetches the whole list from "/api/activity/loadMatata". It checks each row whose
 * MATCATALOGID matches a selected id, then swaps the adapter data on the UI thread. Confirm
 * returns the checked rows the adapter holds, with result code 100020.
 */
package com.ralrito.crm.activity.visitactivity;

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
import com.ralrito.crm.adapter.VarietyCheckBoxAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.VarietyInfo;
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

/**
 * ARouter opens this screen by this path string.
 */
@Route(path = "/ralrito/crm/Visitativity/varietyList")
public class VarietyListActivity extends IBaseActivity {
	
	private int currPage = 1;
	private int pageSize = 10;
	private ClearEditText con_search;
	private Button confirm_button;//确认
	private Button cancel_button;//取消
	
	private ListView listView;
	private PullToRefreshListView mPullListView;
	private VarietyCheckBoxAdapter varietyListAdapter;//数据适配器
	
	private TextView commonHeaderLeftText;
	private ImageView commonBackButonimg;
	
	/**
	 * Holds the intent that carries the chosen rows back to the caller.
	 */
	private Intent lastIntent;
	
	/** 
    * 初始化控件
    */ 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.visit_variety_list);
		
		super.onCreate(savedInstanceState);
		
		CommonView.setHeaderTitle(this, this.getResources().getString(R.string.visit_variety));//设置页面标题
		
		/*后退按钮点击监听事件*/
		commonHeaderLeftText=(TextView)findViewById(R.id.id_common_header_left_text);
		commonHeaderLeftText.setVisibility(View.VISIBLE);//设置字体显示
		
		commonBackButonimg=(ImageView)findViewById(R.id.id_common_header_left_img);
		commonBackButonimg.setImageResource(R.drawable.common_return);
		commonBackButon.setVisibility(View.VISIBLE);//设置显示图片
		
		/*获取传递过来的参数*/
		Intent intent = this.getIntent();
		//获取之前选择的产品
		ArrayList<VarietyInfo> varietyList = new ArrayList<VarietyInfo>();
		// The unchecked cast expects an ArrayList of VarietyInfo under "varietyList". When the
		// extra is missing, the selection starts empty.
		ArrayList<VarietyInfo> varietyInfos=(ArrayList<VarietyInfo>) intent.getSerializableExtra("varietyList");
		if(varietyInfos!=null){
			varietyList.addAll(varietyInfos);
		}
		
		confirm_button=(Button) this.findViewById(R.id.confirm_button);
		cancel_button=(Button) this.findViewById(R.id.cancel_button);
		
		//初始化分页信息		
		this.mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
		//设置上拉或下拉监听器
		this.mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			     // Reloads the whole list and checks the rows that are in the current selection.
			     @Override  
			     public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			    	 //下拉加载
			    	 loadPullDownDynamicList(varietyList);
			     }
			
			     // Runs the same request and marking as the pull-down load, but finishes the
			     // pull-up footer and leaves the last-update label alone.
			     @Override  
			     public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			    	 //上拉加载更多
			    	 loadPullUpDynamicList(varietyList);
			     }
		});
		// Turns on pull-up loading, which goes to onPullUpToRefresh.
		this.mPullListView.setPullLoadEnabled(true);		
		
		//设置上拉或下拉监听器,end
		
		//初始化ListView
		this.listView=this.mPullListView.getRefreshableView();			
		// Uses the page background as the cache color hint, so scrolling keeps that background
		// behind the rows.
		this.listView.setCacheColorHint(this.getApplicationContext().getResources().getColor(R.color.color_bg));
		// A height of zero removes the separators between rows.
		this.listView.setDividerHeight(0);			
		
		//设置Adatper
		this.varietyListAdapter=new VarietyCheckBoxAdapter(mActivity);
				
		// The adapter starts empty. Rows appear only once a load callback sets its data.
		this.listView.setAdapter(this.varietyListAdapter);
		//初始化ListView,end
		
		//加载第一页的商品信息
		this.loadPullDownDynamicList(varietyList);			
		//列表内容为空时，提示无数据
		CommonView.setListEmptyView(this.listView);//当列表数据加载失败或数据为空时，提示无数据
		/*Interface：OnItemClickListener*/
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This is the adapter's own VarietyInfo object, so flipping its flag changes what
				// the row shows after the redraw.
				VarietyInfo item = (VarietyInfo) parent.getItemAtPosition(position);
				boolean checked = item.isCheck();
				try{
					item.setCheck(!checked);
					// For example, an unchecked row becomes checked and joins the selection, and a
					// checked row is unchecked and removed. Keeping the selection in step means a
					// later reload checks the same ids again.
					if(!checked){
						varietyList.add(item);
					}else{
						varietyList.remove(item);						
					}
					
					// Redraws the rows so each checkbox matches its item's flag.
					varietyListAdapter.notifyDataSetChanged();//强制重绘holder中的数据
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		
		confirm_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only checked rows the adapter holds are returned. A caller-supplied id that the
				// server list lacks has no row, so it is dropped from the result.
				List<VarietyInfo> list = varietyListAdapter.getData();
				List<VarietyInfo> result = new ArrayList<VarietyInfo>();
				for(VarietyInfo variety:list){
					if(variety.isCheck()){
						result.add(variety);
					}
				}
				// Reuses the launching intent, so any other extras it carries go back with the
				// result.
				lastIntent = getIntent();
				lastIntent.putExtra("varietyList", (Serializable)result);
				// The caller gets the new list only if its result handler looks for code 100020.
				setResult(100020,lastIntent);
				finish();
			}
		});
		
		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing without setResult gives the caller the default canceled result, so its
				// earlier selection is untouched.
				finish();
			}
		});
		
		/*用到了产品选择*/
		con_search = (ClearEditText) findViewById(R.id.con_search);
		/*为EditText添加了TextChangedListener,实时变换ListView中数据*/
		con_search.addTextChangedListener(new TextWatcher() {
		
			// Each keystroke hands the text to the adapter's Filter. Android Filter does the
			// matching off the main thread and publishes the result on it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				/*为输入框的内容发生变化是进行相应的处理,s:EditText框中输入的内容*/
				varietyListAdapter.getFilter().filter(s);//过滤函数，输入变化时，相当于调用了Filterable接口的ArrayFilter	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		/*搜索框的焦点事件:光标移过来后界面的一系列变化*/
		con_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				/*获取搜索框焦点*/
				if(hasFocus){
					FocusUtil.getFocus(con_search);
				}else{
				/*失去搜索框焦点*/
					FocusUtil.lostFocus(con_search);
				}
			}			
		});
		
		
		/*监听搜索框中的点击事件：如：光标的变化*/
		con_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This listener is only attached to con_search, so only the first case applies
				// here.
				switch (v.getId()) {
				case R.id.con_search:
					EditText et = (EditText)v;
					// FocusUtil.getFocus is called only while the cursor is hidden, so taps on a
					// field that already shows its cursor do nothing more.
					if(!et.isCursorVisible()) {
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
	* 根据系统时间设置“上次刷新”标签
	*/
	private void setLastUpdateTime() {
		//为刷新的头部标签设置时间
		String text = FocusUtil.formatDateTime(System.currentTimeMillis());
		// The label appears in the pull-down header.
		this.mPullListView.setLastUpdatedLabel(text);
	}
	
	/** 
    * 下拉加载动态消息列表
    */ 	
	private void loadPullDownDynamicList(final ArrayList<VarietyInfo> matList) {		
		CacheAsyncHttpClient httpClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		
		httpClient.getCache(Config.getUrlHost()+"/api/activity/loadMatata", params,
							new CacheAsyncHttpResponseHandler() {
			
			public void onStart() {
			}
			
			// The adapter is updated through runOnUiThread, so it changes on the main thread
			// whatever thread this callback runs on.
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try{
					String result = new String(responseBody);
					LogUtil.d("result:"+result);
					JSONObject jsonObj = new JSONObject(result);
					// "data" is read before "code" is checked. A response without it throws, which
					// skips straight to the finally block and leaves the rows as they were.
					final JSONObject data = jsonObj.getJSONObject("data");
					long code = jsonObj.getLong("code");
					String message = jsonObj.getString("message");
					// Only code 200 replaces the rows. Any other code keeps the current list.
					if (code == 200) {
						//success
						
						JSONArray matArr = data.getJSONArray("matVariety");
						if(null!=matArr){
							
							List<VarietyInfo> varietyList = new ArrayList<VarietyInfo>();
							
							VarietyInfo mat;
							for(int j = 0;j<matArr.length();j++){
								JSONObject jobj = matArr.optJSONObject(j);
								mat = new VarietyInfo();
								// optString gives an empty string when the key is missing.
								mat.setMatId(jobj.optString("MATCATALOGID"));
								mat.setMatName(jobj.optString("MATCATALOGCNNAME"));
								// For example, with selected ids [A, C] and server rows A, B, C,
								// rows A and C are checked and B is not. Each row scans the whole
								// selection.
								for(VarietyInfo vy:matList){
									if(vy.getMatId().equals(jobj.optString("MATCATALOGID"))){
										mat.setCheck(true);
									}
								}
								varietyList.add(mat);
							}
							
							// The new list is built here and handed to the adapter in one step on
							// the UI thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									varietyListAdapter.setAdapterData(varietyList);
									// Setting the adapter again makes the ListView rebuild its
									// rows from the new data.
									listView.setAdapter(varietyListAdapter);
								}
							});
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					// The finally block stops the header and updates the label even when parsing
					// throws.
					mPullListView.onPullDownRefreshComplete();
					setLastUpdateTime();
				}
			}
			
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the header stops, but the last-update label stays as it was.
				mPullListView.onPullDownRefreshComplete();
			}
			
		},Config.COMMON_NO_CACHE);
	}
	
	/**
	 * 上拉加载更多动态数据
	 * 
	 */
	private void loadPullUpDynamicList(final ArrayList<VarietyInfo> matList) {
		CacheAsyncHttpClient httpClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		
		httpClient.getCache(Config.getUrlHost()+"/api/activity/loadMatata", params,
							new CacheAsyncHttpResponseHandler() {
			
			public void onStart() {
			}
			
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try{
					String result = new String(responseBody);
					LogUtil.d("result:"+result);
					JSONObject jsonObj = new JSONObject(result);
					final JSONObject data = jsonObj.getJSONObject("data");
					long code = jsonObj.getLong("code");
					String message = jsonObj.getString("message");
					if (code == 200) {
						//success
						
						JSONArray matArr = data.getJSONArray("matVariety");
						if(null!=matArr){
							
							List<VarietyInfo> varietyList = new ArrayList<VarietyInfo>();
							
							VarietyInfo mat;
							for(int j = 0;j<matArr.length();j++){
								JSONObject jobj = matArr.optJSONObject(j);
								mat = new VarietyInfo();
								mat.setMatId(jobj.optString("MATCATALOGID"));
								mat.setMatName(jobj.optString("MATCATALOGCNNAME"));
								for(VarietyInfo vy:matList){
									if(vy.getMatId().equals(jobj.optString("MATCATALOGID"))){
										mat.setCheck(true);
									}
								}
								varietyList.add(mat);
							}
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									varietyListAdapter.setAdapterData(varietyList);
									listView.setAdapter(varietyListAdapter);
								}
							});
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					// Only the pull-up footer is completed. Neither callback touches the
					// last-update label.
					mPullListView.onPullUpRefreshComplete();
				}			
			}
			
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mPullListView.onPullUpRefreshComplete();
			}			
				
		},Config.COMMON_NO_CACHE);
	}
}
