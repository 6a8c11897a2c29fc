/*
 * Shows a paged, searchable list of promotion activities loaded from the server, and lets the
 * creator of each entry edit or delete it while other users can only view it. A pull-down, any
 * change to the search text, onResume, an "add" result from the create screen and a successful
 * delete all go through initData, which resets paging to page 1 and calls loadData. A pull-up
 * raises currPage and calls loadData directly. loadData posts the page number and the search text,
 * then replaces the adapter rows for page 1 or appends them for later pages. currPage is shared
 * between these paths and the response callbacks, which read it when the response arrives, not
 * when the request was sent.
 */
package com.ralrito.crm.activity.crm.promotion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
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

@Route(path = "/ralrito/crm/promotionList")
public class PromotionListActivity extends IBaseActivity {

	private PullToRefreshListView mPullListView;

	private ListView listView;

	private PromoteAdapter promoteAdapter;

	ClearEditText clearEditText;

	/**
	 * Request codes for the create screen; onActivityResult only checks REQUEST_ADD, so results
	 * for REQUEST_EDIT and REQUEST_FIND cause no reload.
	 */
	int REQUEST_ADD = 10001;

	int REQUEST_EDIT = 10002;

	int REQUEST_FIND = 10003;

	/**
	 * 1-based page number sent as "pn": initData sets it to 1, a pull-up raises it before the
	 * request, and onFailure lowers it again when no cached copy exists.
	 */
	private int currPage = 1;
	private boolean mLastPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_crm_promotion_list);
		setHeaderTitle("推广活动");
		setRightText("创建");
		super.onCreate(savedInstanceState);

		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Clearing a box that held text fires the TextWatcher below, which also
						// calls initData("").
						clearEditText.setText("");
						initData("");
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page is raised before the request is sent, so loadData posts the
						// next page and its response is appended rather than replacing the rows.
						currPage = currPage + 1;
						loadData(Config.COMMON_NO_CACHE, clearEditText.getText().toString());
					}
				});
		// Turns on pull-up, which is the only way later pages are requested.
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);
		promoteAdapter = new PromoteAdapter(this);
		listView.setAdapter(promoteAdapter);
		CommonView.setListEmptyView(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject item = (JSONObject) parent
							.getItemAtPosition(position);
					// Only the creator of an activity opens it in "edit" mode; everyone else gets
					// the read-only "find" mode. The match is on CREATEDBY against getCurrentUserId.
					if (AppContext.getInstance().getCurrentUserId()
							.equals(item.optString("CREATEDBY"))) {
						// The entry's ACTIVITYAPPID is passed as "id" in both modes; only the
						// "__status" value and the request code differ.
						ARouterUtil.build("/ralrito/crm/promotionList/create")
								.withString("__status", "edit")
								.withString("id",item.optString("ACTIVITYAPPID"))
								.navigation(mActivity,REQUEST_EDIT);
					} else {
						ARouterUtil.build("/ralrito/crm/promotionList/create")
								.withString("__status", "find")
								.withString("id",item.optString("ACTIVITYAPPID"))
								.navigation(mActivity,REQUEST_FIND);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on an entry created by someone else shows nothing, but returning
				// true still consumes the press, so no item click follows.
				final JSONObject item = (JSONObject) parent
						.getItemAtPosition(position);
				if (AppContext.getInstance().getCurrentUserId()
						.equals(item.optString("CREATEDBY"))) {
					// The dialog has a single row holding the confirmation text, so tapping it
					// arrives as position 0 and starts the delete.
					String[] items = new String[]{"确定要删除吗，删除后无法恢复？"};
					final CustomListDialog promoteDialog = new CustomListDialog(mActivity, items);
					promoteDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
						@Override
						public void onItemClick(View v, int position, long id) {
							if (position == 0) {
								// The row is removed and the toast shown before the server
								// answers; deletePromoteFromServer then reloads page 1 on success
								// or shows the server's message otherwise. remove matches this
								// same JSONObject instance.
								promoteAdapter.getAdapterData().remove(item);
								promoteAdapter.notifyDataSetChanged();
								ToastUtil.showToast(mActivity, "推广活动已删除");
								deletePromoteFromServer(item.optString("ACTIVITYAPPID"));
							}
							// The dialog closes whichever row was tapped.
							promoteDialog.dismiss();
						}
					});
					promoteDialog.show();
				}
				return true;
			}
		});

		clearEditText = (ClearEditText)findViewById(R.id.con_search);
		clearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtil.d("onTextChanged:" + s.toString());
				// Every keystroke sends an uncached request for page 1 with the full text typed
				// so far.
				initData(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Touching the list drops focus from the search box and hides the soft keyboard; returning
		// false lets the list still scroll and handle clicks.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//隐藏软键盘
				clearEditText.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView()
						.getWindowToken(), 0);
				return false;
			}
		});

		// First load with an empty search; onResume, which follows onCreate, sends another request
		// for page 1.
		loadData(Config.COMMON_NO_CACHE,"");
		setLastUpdateTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData("");
	}

	/**
	 * Resets paging to page 1 and re-enables pull-up by telling the list more data exists, then
	 * loads; an exception while building the request is only printed.
	 */
	private void initData(String search) {
		currPage = 1;
		mLastPage = false;
		mPullListView.setHasMoreData(true);

		try {
			loadData(Config.COMMON_NO_CACHE, search);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the create screen that report "add" trigger a reload; edit and find
		// results fall through.
		if (requestCode == REQUEST_ADD && data != null) {
			String __status = data.getStringExtra("__status");
			if ("add".equals(__status)) {
				initData("");
			}
		}
	}

	@Override
	protected void onRightPressed() {
		// Opens the create screen in "add" mode with no id; its result comes back to
		// onActivityResult under REQUEST_ADD.
		ARouterUtil.build("/ralrito/crm/promotionList/create").withString("__status", "add").navigation(mActivity,REQUEST_ADD);
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * Formats a millisecond time as two-digit month and day plus 24-hour hours and minutes in the
	 * device's time zone; a time of 0 gives an empty string.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}

	public void loadData(Long cacheTime,final String search) {
		// Each call builds its own client and request, so several requests can be in flight at
		// once when the search text changes quickly.
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("pn", String.valueOf(currPage));
		params.put("search", search);
		// cacheTime is passed through to postCache; callers use Config.COMMON_NO_CACHE.
		client.postCache(Config.getUrlHost() + "/api/activity/promotion/apply/list", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The loading indicator is shown on start and hidden in onFinish, so it spans the
				// whole request whether it succeeds or fails.
				showLoading("加载中，请稍后...");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				hideLoading();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
				super.onFailure(statusCode, headers, bytes, error);
				// A page that failed without a cached copy is asked for again by the next pull-up.
				if (getCacheVo() == null && currPage > 1) {
					currPage = currPage - 1;
				}
			}

			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String result = new String(bytes);
					LogUtil.d("result:" + result);
					JSONObject json = new JSONObject(result);
					// getLong and getString throw when "code" or "message" is missing, which sends
					// control to the catch block before any row changes.
					long code = json.getLong("code");
					json.getString("message");

					if (code == 200) {
						JSONArray arr = json.getJSONArray("data");
						// Page 1 replaces the rows, even with none; an empty later page leaves them.
						if (arr.length() > 0 || currPage == 1) {
							// With a non-blank search page 1 empties the list first; a later page
							// is added below.
							if(!StringUtil.isBlank(search) && currPage == 1){
								promoteAdapter.getAdapterData().clear();
								promoteAdapter.notifyDataSetChanged();
							}
							// The rows are copied into a fresh list before the UI update, because
							// setAdapterData and addAdapterData copy or append from it on the UI
							// thread.
							final List<JSONObject> listData = new ArrayList<>();
							for (int n = 0; n < arr.length(); n++) {
								listData.add(arr.getJSONObject(n));
							}
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// currPage is read when this runnable runs, so it reflects any
									// pull-up or reset that happened after the request was sent.
									if (currPage == 1) {
										promoteAdapter.setAdapterData(listData);
									} else {
										promoteAdapter.addAdapterData(listData);
									}
									promoteAdapter.notifyDataSetChanged();
								}
							});
						}

					} else {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Runs even when the reply is not 200 or fails to parse, so both pull
					// indicators are always ended and the last-updated label refreshed.
					setLastUpdateTime();

					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
				}
			}
		}, cacheTime);
	}

	/**
	 * Posts the delete by ACTIVITYAPPID with no caching; on code 200 it reloads from page 1, which
	 * replaces the row list removed earlier.
	 */
	private void deletePromoteFromServer(String id) {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		params.put("ACTIVITYAPPID", id);
		client.postCache(Config.getUrlHost() + "/api/activity/promotion/apply/remove", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String result = new String(bytes);
					JSONObject json = new JSONObject(result);
					long code = json.getLong("code");
					String message = json.getString("message");

					if (code == 200) {
						initData("");
					} else {
						ToastUtil.showToast(mActivity, message);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, Config.COMMON_NO_CACHE);
	}


	/**
	 * Holds the rows as raw JSONObjects; getItem returns the object itself, which the click
	 * handlers read, and getItemId is simply the position.
	 */
	class PromoteAdapter extends BaseAdapter {

		private Context mContext;
		List<JSONObject> list;

		public PromoteAdapter(Context context) {
			this.mContext = context;
			list = new ArrayList<JSONObject>();
		}

		/**
		 * Clears and then copies the given rows, so later changes to the passed list do not reach
		 * the adapter.
		 */
		public void setAdapterData(List<JSONObject> promoteList) {
			list.clear();
			list.addAll(promoteList);
		}

		public void clearAdapterData() {
			list.clear();
		}

		public void addAdapterData(List<JSONObject> promoteList) {
			list.addAll(promoteList);
		}

		/**
		 * Returns the live backing list; callers that change it must call notifyDataSetChanged
		 * themselves, as the long-press delete does.
		 */
		public List<JSONObject> getAdapterData() {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				final JSONObject item = list.get(position);
				ViewHolder holder;

				// Recycled rows reuse the ViewHolder stored as the view's tag, so findViewById
				// runs once per inflated row.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_crm_promotion_listview_item, null);
					holder.actSubject = (TextView) convertView
							.findViewById(R.id.actSubject);
					holder.actType = (TextView) convertView
							.findViewById(R.id.actType);
					holder.startDate = (TextView) convertView
							.findViewById(R.id.startDate);
					holder.endDate = (TextView) convertView
							.findViewById(R.id.endDate);
					holder.actAddress = (TextView) convertView
							.findViewById(R.id.actAddress);
					holder.left_imgae = (RelativeLayout) convertView.findViewById(R.id.left_imgae);
					holder.left_text = (TextView) convertView.findViewById(R.id.left_text);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Dates arrive as "yyyy-MM-dd HH:mm" and are shown with dots in place of dashes,
				// keeping the same fields.
				Date startDate  = DateFormatUtil.parse(item.optString("STARTDATE"),"yyyy-MM-dd HH:mm");
				Date endDate  = DateFormatUtil.parse(item.optString("ENDDATE"),"yyyy-MM-dd HH:mm");

				holder.actSubject.setText(item.optString("ACTIVITYSUBJECT"));
				holder.actType.setText("(" + item.optString("OPERATIONITEMCNNAME") + ")");
				holder.startDate.setText(DateFormatUtil.format(startDate, "yyyy.MM.dd HH:mm"));
				holder.endDate.setText(DateFormatUtil.format(endDate, "yyyy.MM.dd HH:mm"));
				holder.actAddress.setText("地点：" + item.optString("ACTIVITYADDRESS"));
				holder.left_imgae.setBackgroundResource(R.drawable.circular_share_week);
				// The badge shows the first character of OPERATIONITEMCNNAME; an empty name makes
				// substring throw, and the catch leaves the remaining fields as the recycled view
				// had them.
				holder.left_text.setText(item.optString("OPERATIONITEMCNNAME").substring(0,1));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Caches the row's views so getView can fill a recycled row without looking them up again.
	 */
	private static class ViewHolder {
		TextView actSubject;
		TextView actType;
		TextView startDate;
		TextView endDate;
		TextView actAddress;
		RelativeLayout left_imgae;
		TextView left_text;
	}
}
