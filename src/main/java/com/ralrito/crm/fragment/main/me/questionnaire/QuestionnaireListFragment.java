/*
 * Lists questionnaires from /api/questionnaire/questions page by page, filtered by the text in the
 * search field, and opens a tapped one on an H5 route built from its URL, passing the item along.
 * currPage is shared by every loader. Search changes and onResume reset it to 1, pull-up
 * increments it, and loadData's reply reads it to choose between replacing and appending the
 * adapter's rows. Pull-down clears the search and reloads.
 */
package com.ralrito.crm.fragment.main.me.questionnaire;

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
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.QuestionnaireInfo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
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

@Route(path = "/ralrito/fragment/me/questionnaireList")
public class QuestionnaireListFragment extends BaseFragment {

	private QuestAdapter questAdapter;
	/**
	 * Assigned after the refresh listener is installed; the pull callbacks and onResume read its
	 * text as the current search term.
	 */
	ClearEditText clearEditText;
	private ListView listView;
	private PullToRefreshListView mPullListView;

	/**
	 * One-based page number sent as "page". A reply for page 1 replaces the rows; any later page
	 * is appended.
	 */
	private int currPage = 1;
	/**
	 * When true, loadData sends no request and tells the list there is no more data.
	 */
	private boolean mLastPage = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_crm_promotion_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHeaderTitle("问卷调查");

		mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing the field runs the text watchers, and the first of them resets currPage
				// to 1 before initData loads.
				clearEditText.setText("");
				initData("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					// The page is advanced before the request. If that page comes back empty,
					// currPage stays advanced, so the next pull-up asks for the page after it.
					currPage++;
					initData(clearEditText.getText().toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		// 设置是否可以上拉加载
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);
		questAdapter = new QuestAdapter(getActivity());
		listView.setAdapter(questAdapter);

		// 设置listview为空时显示的界面
		CommonView.setListEmptyView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The cast holds because QuestAdapter.getItem returns the QuestionnaireInfo at
					// that position.
					QuestionnaireInfo item = (QuestionnaireInfo) parent.getItemAtPosition(position);

					ARouterUtil.build(ARouterUtil.H5 + item.getUrl())
							.withSerializable("item", item)
							.navigation();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// 搜索
		clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
		clearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtil.d("onTextChanged:" + s.toString());
				// Going back to page 1 makes the reply replace the rows instead of appending
				// matches to an older result set.
				currPage = 1;
				loadData(Config.COMMON_NO_CACHE, s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// A second watcher is attached to the same field, so every change starts two requests, both
		// without cache.
		clearEditText = (ClearEditText) getView().findViewById(R.id.con_search);
		clearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtil.d("onTextChanged:" + s.toString());
				loadData(Config.COMMON_NO_CACHE, s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		loadData(Config.COMMON_NO_CACHE, "");
		setLastUpdateTime();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onActivityCreated, so the first display requests page 1
		// twice; each return reloads page 1 of the search.
		currPage = 1;
		// clearEditText is already assigned here, because onActivityCreated runs before onResume.
		loadData(Config.COMMON_NO_CACHE, clearEditText.getText().toString());
	}

	private void initData(String search) {
		// Re-enables pull-up loading before the reload, since loadData may have switched it off
		// through the mLastPage guard.
		mPullListView.setHasMoreData(true);

		try {
			loadData(Config.COMMON_NO_CACHE, search);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label; the only caller shown passes the current time.
		if (0 == time) {
			return "";
		}

		// Month-day and 24-hour time with no year, so the label stays short; a new formatter is
		// made on each call.
		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}

	public void loadData(Long cacheTime, final String search) {
		if (mLastPage) {
			mPullListView.setHasMoreData(false);
			return;
		}
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();

		params.put("page", String.valueOf(currPage));
		params.put("search", search);
		// The loading dialog is shown on start and hidden on finish, whether or not the request
		// succeeded.
		client.postCache(Config.getUrlHost() + "/api/questionnaire/questions", params, new CacheAsyncHttpResponseHandler() {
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
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);

				try {
					String result = new String(responseBody);
					LogUtil.d("result:" + result);

					JSONObject json = new JSONObject(result);
					long code = json.getLong("code");
					json.getString("message");
					if (code == 200) {
						// getJSONArray throws if "data" is missing or is not an array; the catch
						// then skips the update, and finally still closes the pull indicators.
						JSONArray arr = json.getJSONArray("data");

						// Page 1 replaces the rows, even with none; an empty later page leaves them.
						if (arr.length() > 0 || currPage == 1) {
							// With a search term page 1 clears the old rows at once, before the new
							// rows are posted to the UI thread.
							if (!StringUtil.isBlank(search) && currPage == 1) {
								questAdapter.getAdapterData().clear();
								questAdapter.notifyDataSetChanged();
							}

							final List<QuestionnaireInfo> questlList = new ArrayList<QuestionnaireInfo>();
							for (int index = 0; index < arr.length(); index++) {
								JSONObject objs = arr.getJSONObject(index);

								QuestionnaireInfo que = new QuestionnaireInfo();
								// optString yields an empty string for any missing field, so an
								// incomplete row still appears.
								que.setId(objs.optString("ID"));
								que.setTitleName(objs.optString("TITLE"));
								que.setDescribeed(objs.optString("DESCRIBEED"));
								que.setUrl(objs.optString("URL"));


								questlList.add(que);
							}

							// The list is built first and swapped in on the UI thread; currPage is
							// read when run() executes, not when the reply arrived.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Page 1 replaces the list and any later page appends to it;
									// a search or a pull-down goes back to page 1.
									if (currPage == 1) {
										questAdapter.setAdapterData(questlList);
									} else {
										questAdapter.addAdapterData(questlList);
									}

									questAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Runs whether parsing succeeded or threw, so both pull directions are always
					// marked complete and the time label is refreshed after each reply.
					setLastUpdateTime();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
				}
			}
		}, cacheTime);
	}

	/**
	 * Owns its own row list: setAdapterData copies the given rows into it instead of keeping the
	 * caller's list. Callers must call notifyDataSetChanged after any change.
	 */
	class QuestAdapter extends BaseAdapter {

		List<QuestionnaireInfo> list;
		private Context mContext;

		public QuestAdapter(Context context) {
			mContext = context;
			list = new ArrayList<QuestionnaireInfo>();
		}

		public void setAdapterData(List<QuestionnaireInfo> questList) {
			list.clear();
			list.addAll(questList);
		}

		public void clearAdapterData() {
			list.clear();
		}

		public void addAdapterData(List<QuestionnaireInfo> questList) {
			list.addAll(questList);
		}

		/**
		 * Returns the live backing list, so clearing it, as loadData does for a searched page 1,
		 * empties the displayed rows directly.
		 */
		public List<QuestionnaireInfo> getAdapterData() {
			return list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id; the items carry no numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				final QuestionnaireInfo item = list.get(position);
				ViewHolder holder;
				// A new row view is inflated only when no recycled one is offered; recycled rows
				// reuse the holder stored in their tag.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_me_list_arrow, null);

					holder.title_left = (TextView) convertView.findViewById(R.id.title_left);
					holder.title_right = (TextView) convertView.findViewById(R.id.title_right);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title_left.setText(item.getTitleName());
				holder.title_right.setText(item.getDescribeed());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Caches the two title views of a row so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView title_left;
		TextView title_right;
	}
}
