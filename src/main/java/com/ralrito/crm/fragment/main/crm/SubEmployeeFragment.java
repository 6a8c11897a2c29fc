/*
 * Shows a paged, searchable list of employees fetched from the subordinate list endpoint. currPage
 * and mLastPage are paging state shared by the pull handlers, the search box and loadData. Typing
 * or pulling down calls initData, which resets to page 1, while pulling up advances currPage
 * before calling loadData. loadData posts the page number and search term, turns each returned row
 * into a Contact, and either replaces the adapter's rows on page 1 or appends them. Tapping a row
 * opens the employee detail route with that Contact.
 */
package com.ralrito.crm.fragment.main.crm;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.StringUtils;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.view.ViewHolder;
import com.ralrito.crm.widget.sort.ClearEditText;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/subemployee")
public class SubEmployeeFragment extends BaseFragment {


	private PullToRefreshListView mPullListView;
	private ListView listView;
	/**
	 * One-based page number sent as pn. The response handler reads this field when it runs, not
	 * the value that was sent, to choose between replacing and appending rows.
	 */
	private int currPage=1;
	/**
	 * Set when a page comes back empty and cleared only by initData; while it is set, loadData
	 * sends no request.
	 */
	private boolean mLastPage=false;
	CommonAdapter commonAdapter;
	List<Contact> list;
	ClearEditText clearEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_crm_meeting_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHeaderTitle("我的下属");
		mPullListView =  (PullToRefreshListView)getView().findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // When the box held text, clearing it also fires onTextChanged, which
                        // calls initData(""), so the call below can start a second page-1 request.
                        clearEditText.setText("");
                        initData("");
                    }
                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        try{
                            // Raised before the request and never lowered, so once the last page
                            // is reached each further pull-up still raises currPage while loadData
                            // returns early.
                            currPage = currPage + 1;
                            loadData(Config.COMMON_NO_CACHE,clearEditText.getText().toString());
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
		mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(1);
        CommonView.setListEmptyView(listView);
        clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
        // Each text change restarts the list from page 1 with the current text, with no delay
        // between requests.
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                LogUtil.d("onTextChanged:"+s.toString());
                initData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });

		list = new ArrayList<Contact>();
		// Each row shows the nickname, a unit and position description and the avatar. Catching
		// inside convert means an exception stops only the rest of that row's binding.
		commonAdapter = new CommonAdapter<Contact>(getActivity(),list) {
		    @Override
		    public int getLayoutId(Contact item) {
		        return R.layout.list_item_title_desc_arrow;
		    }
		    @Override
		    public void convert(ViewHolder holder, Contact contact) {
		        try {
					holder.setText(R.id.name, contact.getNickName());
		    		// Null or "null" unit or position names become blank, so the desc reads like
		    		// "Sales | Manager", or " | " when both are missing.
		    		holder.setText(R.id.desc,StringUtils.empty2Nothing(contact.getOrgUnitName())+" | "+StringUtils.empty2Nothing(contact.getPositionName()));
		    		ImageView imageView = (ImageView)holder.getView(R.id.header_image);
		    		Picasso.with(getActivity())
		        .load(contact.getAvatar())
		        .placeholder(R.drawable.default_avatar)
		        .into(imageView);
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		};
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The clicked Contact is passed under the key "employee", the same key
					// EmployeeDetailFragment reads from its arguments.
					Contact em = (Contact)parent.getItemAtPosition(position);
					ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/employee/detail")
							.withSerializable("employee",em)
							.navigation();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		listView.setAdapter(commonAdapter);
		// The first load asks for page 1 with an empty search.
		loadData(Config.COMMON_NO_CACHE,"");
        // This runs right after the request is started, not when it completes; the response
        // handler sets the label again.
        setLastUpdateTime();
        
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Resets paging so the next response replaces the rows. setHasMoreData(true) enables loading
	 * more again after an earlier last page.
	 */
	private void initData(String search){
        currPage = 1;
        mLastPage = false;
        mPullListView.setHasMoreData(true);
		try {
			loadData(Config.COMMON_NO_CACHE,search);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void setLastUpdateTime() {

		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time) {

		// A time of 0 gives an empty label; any other time is shown as month-day and 24-hour
		// hours:minutes.
		if (0 == time) {
			return "";
		}

		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}
	
	/**
	 * Only one search term is sent per request; pull-up paging sends the search box's text.
	 */
	public void loadData(Long cacheTime,final String search) {
		// After a page has come back empty, no request is made; the list is only told there is no
		// more data.
		if(mLastPage){
			mPullListView.setHasMoreData(false);
			return;
		}
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("pn", String.valueOf(currPage));
		params.put("search", search);
		client.postCache(Config.getUrlHost() + "/api/activity/subordinate/list",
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
							LogUtil.d("result:" + result);
							JSONObject json = new JSONObject(result);
							long code = json.getLong("code");
							json.getString("message");
							if (code == 200L) {
								JSONArray arr = json.getJSONArray("data");
								// With a non-blank search, page 1 clears the list even when the
								// result is empty. A blank search keeps old rows until page 1
								// replaces them.
								if(!StringUtil.isBlank(search) && currPage == 1)
									commonAdapter.clearAll();
								// An empty page marks the end. Returning here still runs the
								// finally block, so the refresh indicators stop and the update
								// time is set.
								if(arr.length() == 0){
									mLastPage = true;
									return;
								}
								// Absent keys become empty strings through optString. Only the id,
								// org, unit, position and nickname fields are filled; the avatar
								// is not set here.
								final List<Contact> listData= new ArrayList<Contact>();
								for (int n = 0; n < arr.length(); n++) {
									JSONObject item = arr.optJSONObject(n);
									Contact contact = new Contact();
									contact.setEmpId(item.optString("EMPID"));
									contact.setOrgId(item.optString("ORGID"));
									contact.setOrgName(item.optString("ORGNAME"));
									contact.setOrgUnitId(item.optString("ORGUNITID"));
									contact.setOrgUnitName(item.optString("ORGUNITNAME"));
									contact.setPositionId(item.optString("POSITIONID"));
									contact.setPositionName(item.optString("POSITIONNAME"));
									contact.setNickName(item.optString("NICKNAME"));
									listData.add(contact);
								}
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Example: page 1 returns 10 rows and replaces the list; a
										// pull-up sets currPage to 2 and its 10 rows are appended,
										// giving 20; a third pull-up that gets an empty array sets
										// mLastPage and leaves the 20 rows.
										if(currPage == 1){
											commonAdapter.set(listData);
										}else{
											commonAdapter.addList(listData);
										}
									}
								});
							} else {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
									}
								});
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							// Runs after a success, an empty page or a parse failure alike, so
							// both pull indicators are closed whichever direction started the
							// load.
							setLastUpdateTime();
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
						}
					}
				}, cacheTime);
	}

}
