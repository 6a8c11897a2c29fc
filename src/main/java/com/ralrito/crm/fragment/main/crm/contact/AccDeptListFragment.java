/*
 * Lists the departments of one customer account, fetched by a POST to /api/activity/getAccDept
 * with the ACCOUNTID extra from the host activity's intent. The response fills a shared list that
 * backs the adapter, and entries with empty names are dropped. Pulling either way reloads the full
 * list. Tapping a department puts it into the launching intent as deptObject, returns it with
 * result code 100020, and finishes the activity.
 */
package com.ralrito.crm.fragment.main.crm.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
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

@Route(path = "/ralrito/crm/contact/accDeptList")
public class AccDeptListFragment extends BaseFragment {
	private PullToRefreshListView mPullListView;
	Intent lastIntent;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place and then the adapter
	 * is notified, so the list object is never replaced.
	 */
	private List<Model> modList = new ArrayList<Model>();
	private ListView listView;
	
	private String ACCOUNTID;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.visit_con_list, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHeaderTitle("客户部门");
		lastIntent = getActivity().getIntent();
		// A null extra is sent as is in the accountId parameter.
		this.ACCOUNTID = lastIntent.getStringExtra("ACCOUNTID");

		mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(ACCOUNTID);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(ACCOUNTID);
			}

		});
		// Pull-up is enabled, but it reloads the same whole list rather than a next page.
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setAdapter(new CommonAdapter<Model>(getActivity(), modList) {
			@Override
			public int getLayoutId(Model item) {
				return R.layout.list_item;
			}

			@Override
			public void convert(ViewHolder holder, Model item) {
				// Only the department name is shown; the id travels inside the Model.
				holder.setText(R.id.title, item.getObjName());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Model mod = (Model) parent.getItemAtPosition(position);
				// The same launching intent is reused as the result data, so the caller reads the
				// chosen Model from its deptObject extra.
				lastIntent.putExtra("deptObject", mod);
				getActivity().setResult(100020,lastIntent);
				getActivity().finish();
			}
		});

		loadData(ACCOUNTID);

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	public void loadData(String accountId) {

		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("accountId", accountId);

		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Config.getUrlHost() + "/api/activity/getAccDept";
		client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				super.onCustomSuccess(statusCode, headers, bytes);
				try {
					String result = new String(bytes);
					LogUtil.d("add==result:" + result);
					JSONObject json = new JSONObject(result);
					long code = json.getLong("code");
					json.getString("message");

					if (code == 200) {
						// The list is cleared only after a code 200 response, so a failed or
						// non-200 load leaves the last shown departments in place.
						modList.clear();
						JSONArray arr = json.getJSONArray("data");

						for (int j = 0; j < arr.length(); j++) {
							JSONObject item = arr.getJSONObject(j);
							Model mod = new Model();
							// Missing keys give empty strings, so a department without a name is
							// removed by the loop below.
							mod.setObjId(item.optString("ACCDEPTID"));
							mod.setObjName(item.optString("ACCDEPTCNNAME"));
							modList.add(mod);						
						}
						// With names A, empty, empty, B: at index 1 the first empty one is removed
						// and the index steps back, then the second empty one is checked at index
						// 1 again and removed, leaving A and B.
						for(int o = 0;o<modList.size();o++){
							if(StringUtil.empty(modList.get(o).getObjName())){
								modList.remove(o);
								// stay on this index, the next item moved into it
								o--;
							}
						}
						((CommonAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after a parse error as well, so both refresh indicators are stopped and
					// the time label is updated whenever a success callback arrives.
					setLastUpdateTime();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
				}
			}
		}, Config.COMMON_NO_CACHE);

	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * A time of 0 gives an empty label.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		// Gives a two-digit month and day, then hour and minute in 24-hour form.
		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}
}
