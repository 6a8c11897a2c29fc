/*
 * Lists industry activities page by page with a search box and opens each one in an H5 page.
 * Page-1 loads come from onResume, from pull-down and from every text change, and pull-up raises
 * currPage and loads the next page for the current text. loadData posts currPage and the search
 * text and parses data.trainingPage.list into TvaActivity objects. The reply handler reads
 * currPage to decide whether to replace or append the adapter's list. The header's right button
 * opens an H5 publish form with a new code.
 */
package com.ralrito.crm.fragment.main.industry;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.TvaActivity;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.widget.sort.ClearEditText;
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

@Route(path="/ralrito/fragment/industry/activityList")
public class ActivityListFragment extends BaseFragment {
	private View common_searcher;
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private ActivityListAdapter activityListAdapter;
	ClearEditText clearEditText;
	int REQUESET_ACCSEARSH = 10010;
	/**
	 * A 1-based page number sent as "pn". Requests and reply handlers share it, so a reply
	 * replaces the list only if currPage is 1 when that reply arrives.
	 */
	private int currPage = 1;
	private int pageSize = 20;
	private boolean mLastPage = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_crm_promotion_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CommonView.setHeaderTitle(getView(), "行业活动");
		setRightText("发布");
		
		common_searcher = getView().findViewById(R.id.common_searcher);
		mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// setText fires the TextWatcher below, which posts its own page-1 request for the
				// empty text before initData posts another.
				clearEditText.setText("");
				initData("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// currPage is raised before the request, so the reply is appended. The number
				// stays raised even if the request fails.
				currPage++;
				loadData(clearEditText.getText().toString());
			}
		});
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(getActivity().getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);

		activityListAdapter = new ActivityListAdapter(getActivity());
		listView.setAdapter(activityListAdapter);
		
		clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
		clearEditText.addTextChangedListener(new TextWatcher() {
			// Every text change, including a programmatic setText, restarts at page 1 and posts a
			// request right away.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtil.d("onTextChanged:" + s.toString());
				// Out-of-order replies can leave the list showing an older query.
				currPage = 1;
				loadData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// getItemAtPosition returns the adapter's TvaActivity. A failed cast or lookup
					// is caught and the click does nothing.
					TvaActivity ta = (TvaActivity) parent.getItemAtPosition(position);
					// The code goes into the H5 URL query, and the whole object travels as a
					// serializable extra named "activity".
					ARouterUtil.build(ARouterUtil.H5+"/industryInform/trainingView?code="+ta.getCode())
					.withSerializable("activity", ta).navigation();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onRightPressed() {
		super.onRightPressed();
		// The current time in milliseconds becomes the code of the record about to be published.
		Long newCode = System.currentTimeMillis();
		ARouterUtil.build(ARouterUtil.H5+"/industryInform/applyForm/publish?code="+newCode).navigation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads page 1 of the search on every resume, so edits made on the H5 pages show on return.
		initData(clearEditText.getText().toString());
	}

	/**
	 * Resets paging before loading: currPage goes back to 1 so the reply replaces the list, and
	 * setHasMoreData(true) tells the list that more pages may follow.
	 */
	private void initData(String search) {
		currPage = 1;
		mLastPage = false;
		mPullListView.setHasMoreData(true);
		try {
			loadData(search);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * Returns "" for 0. Otherwise it returns month-day hour:minute in the default time zone. A new
	 * formatter is made on each call, so no SimpleDateFormat instance is shared.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}

	private void loadData(String search) {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		// The page goes out as a string, for example "3" after two pull-ups from page 1.
		params.put("pn", String.valueOf(currPage));
		params.put("search", search);
		client.postCache(Config.getUrlHost() + "/api/industryInform/training/page", params,
				new CacheAsyncHttpResponseHandler() {
					@Override
					public void onCustomSuccess(int statusCode, Header[] headers, byte[] body) {
						super.onCustomSuccess(statusCode, headers, body);
						try {
							String result = new String(body);
							LogUtil.d("result:" + result);
							JSONObject json = new JSONObject(result);
							long code = json.getLong("code");
							List<TvaActivity> actList = new ArrayList<TvaActivity>();
							if (code == 200) {
								JSONObject dataJson = json.getJSONObject("data");
								JSONObject pageJson = dataJson.getJSONObject("trainingPage");
								// Every field below is read with getString, so one record missing
								// any key throws. The whole page is then dropped through the catch
								// and the adapter is left unchanged.
								JSONArray array = pageJson.getJSONArray("list");
								for (int index = 0; index < array.length(); index++) {
									if (array.length() == 0) {
										mLastPage = true;
										return;
									}
									JSONObject obj = array.getJSONObject(index);
									TvaActivity ta = new TvaActivity();
									ta.setCode(obj.getString("CODE"));
									ta.setName(obj.getString("NAME"));
									ta.setOrgName(obj.getString("ORG_NAME"));
									ta.setStartdate(obj.getString("STARTDATE"));
									ta.setCreaterId(obj.getString("CREATEDBY"));
									ta.setProvinceName(obj.getString("PROVINCE_NAME"));
									ta.setCityName(obj.getString("CITY_NAME"));
									ta.setSignCount(obj.getString("signCount"));
									ta.setActivityType(obj.getString("ACTIVITY_TYPE"));
									actList.add(ta);
								}
								// A page-1 reply replaces the list. Any later page is added after
								// the rows already shown.
								if (currPage == 1) {
									activityListAdapter.setAdapterData(actList);// 清除已有内容-重新加载
								} else {
									activityListAdapter.addAdapterData(actList);
								}
								activityListAdapter.notifyDataSetChanged();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							setLastUpdateTime();
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
					}
				}, Config.COMMON_NO_CACHE);
	}
	

	private void deleteActivity(String code) {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("CODE", code);
		client.postCache(Config.getUrlHost() + "/api/industryInform/training/delete", params,
				new CacheAsyncHttpResponseHandler() {
					@Override
					public void onCustomSuccess(int statusCode, Header[] headers, byte[] body) {
						super.onCustomSuccess(statusCode, headers, body);
						try {
							String result = new String(body);
							JSONObject json = new JSONObject(result);
							long code = json.getLong("code");
							String message = json.getString("message");

							if (code == 200) {
								loadData("");
							} else {
								ToastUtil.showToast(getActivity(), message);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, Config.COMMON_NO_CACHE);
	}

	/**
	 * Holds a single list for its whole lifetime. setAdapterData and addAdapterData change it in
	 * place, and callers must then call notifyDataSetChanged, as loadData does.
	 */
	class ActivityListAdapter extends BaseAdapter {
		private Context mContext;
		List<TvaActivity> mActList;

		public ActivityListAdapter(Context context) {
			mContext = context;
			mActList = new ArrayList<TvaActivity>();
		}

		public void setAdapterData(List<TvaActivity> actList) {
			mActList.clear();
			mActList.addAll(actList);
		}

		public void clearAdapterData() {
			mActList.clear();
		}

		public void addAdapterData(List<TvaActivity> actList) {
			mActList.addAll(actList);
		}

		/**
		 * Returns the live list, not a copy, so a caller's changes show up in the adapter after
		 * the next notify.
		 */
		public List<TvaActivity> getAdapterData() {
			return mActList;
		}

		@Override
		public int getCount() {
			return mActList.size();
		}

		@Override
		public Object getItem(int position) {
			return mActList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids do not stay with a record across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				final TvaActivity actVo = mActList.get(position);
				AccViewHolder holder;
				// A row is inflated only when no recycled view is given. The holder kept in the
				// view's tag saves the three lookups on reuse.
				if (convertView == null) {
					holder = new AccViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.industry_act_list_content, null);
					holder.actName = (TextView) convertView.findViewById(R.id.actName);
					holder.actDate = (TextView) convertView.findViewById(R.id.actDate);
					holder.actOrgName = (TextView) convertView.findViewById(R.id.actOrgName);
					convertView.setTag(holder);
				} else {
					holder = (AccViewHolder) convertView.getTag();
				}

				holder.act = actVo;
				
				holder.actName.setText(actVo.getName());
				// For example, start date S, province P, city C and signCount 12 give "S/PC/12人".
				// A null part prints as "null" through string concatenation.
				holder.actDate.setText(actVo.getStartdate()+"/"+
						actVo.getProvinceName()+actVo.getCityName()+"/"+
						actVo.getSignCount()+"人");
				holder.actOrgName.setText(actVo.getOrgName());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;

		}

		/**
		 * Keeps one row's record next to the three TextViews that display it.
		 */
		private class AccViewHolder {
			TvaActivity act;
			TextView actName;
			TextView actDate;
			TextView actOrgName;
		}
	}
}
