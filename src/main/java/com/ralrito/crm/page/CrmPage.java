/*
 * Shows the CRM page as a pull-to-refresh list under a fixed header, filled from the server and
 * routing row taps to other screens. viewDidLoad, reload and both pull gestures all end in
 * loadCrm, each passing its own cache time. loadCrm posts to the CRM endpoint, flattens the
 * grouped JSON into Crm entries and hands them to CrmAdapter on the UI thread. Row taps open
 * BaiduPageActivity or ScheduleActivity, or send the entry's href to the page's handler.
 */
package com.ralrito.crm.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.activity.ScheduleActivity;
import com.ralrito.crm.amap.BaiduPageActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Crm;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.view.IPage;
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

public class CrmPage extends IPage {
	/**
	 * Wrapper that owns the pull gestures; listView below is the ListView inside it.
	 */
	private PullToRefreshListView mPullListView;
	private ListView listView;

	private CrmAdapter crmAdapter;

	public CrmPage(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected void initView() {
		view = LayoutInflater.from(context).inflate(R.layout.layout_crm, null);
		CommonView.setHeaderTitle(view, "CRM");

		mPullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh);
		// Pulling down always skips the cache, while pulling up passes Config.COMMON_CACHE_5M.
		// Each gesture reloads the whole list rather than appending a page.
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					loadCrm(Config.COMMON_NO_CACHE);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					loadCrm(Config.COMMON_CACHE_5M);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
				}
			}
		});
		// Without this the pull-up gesture is disabled and onPullUpToRefresh never fires.
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(context.getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);

		// The header is added before setAdapter, which older Android versions require for
		// addHeaderView.
		View header = LayoutInflater.from(context).inflate(R.layout.layout_crm_header, listView, false);
		listView.addHeaderView(header);

		crmAdapter = new CrmAdapter(context);
		listView.setAdapter(crmAdapter);
		// Stamps the label with the time the view was built, before any data has loaded.
		setLastUpdateTime();
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * A zero time gives an empty label. Any other time is formatted in the default time zone, e.g.
	 * 14:05 on 17 March gives "03-17 14:05".
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}

	@Override
	public void viewDidLoad() {
		LogUtil.d("加载数据中");
		// The first load passes Config.COMMON_CACHE_2M, so it may be served from the cache.
		initData(Config.COMMON_CACHE_2M);
	}

	@Override
	public void reload() {
		// Refetches without the cache only when nothing has loaded yet; a filled list is left as
		// it is.
		if (crmAdapter.getCount() == 0) {
			initData(Config.COMMON_NO_CACHE);
		}
	}

	/**
	 * Exceptions from starting the request are printed and swallowed so the page lifecycle goes
	 * on.
	 */
	private void initData(Long cacheTime) {
		try {
			loadCrm(cacheTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
		}
	}

	@Override
	public void viewDidUnload() {
	}

	@Override
	public void showCloseBtn() {
	}

	@Override
	public void hideCloseBtn() {
	}

	@Override
	public void hideBackBtn() {
	}

	@Override
	public void setNeedReload(boolean needReload) {
	}

	@Override
	public void setUrl(String url) {
	}

	@Override
	public void showCodeBtn() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Caches the row's child views, and the Crm bound to the row, as the row view's tag.
	 */
	private static class CrmViewHolder {
		View crm_row;
		TextView name;
		ImageView crm_img;
		Crm crm;
	}

	/**
	 * Holds one flat list of every entry from every group in the response.
	 */
	class CrmAdapter extends BaseAdapter {
		List<Crm> mCrmList;
		private Context mContext;

		public CrmAdapter(Context context) {
			this.mContext = context;
			mCrmList = new ArrayList<Crm>();
		}

		/**
		 * Replaces the contents in place but does not notify the list; the caller must call
		 * notifyDataSetChanged afterwards, as loadCrm does.
		 */
		public void setAdapterData(final List<Crm> crmList) {
			mCrmList.clear();
			mCrmList.addAll(crmList);
		}

		@Override
		public int getCount() {
			return mCrmList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCrmList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			try {
				final Crm crmVo = mCrmList.get(position);

				CrmViewHolder holder;
				// A null view means a new row is inflated; otherwise the holder is read back from
				// the recycled row's tag.
				if (view == null) {
					holder = new CrmViewHolder();

					view = LayoutInflater.from(mContext).inflate(R.layout.layout_crm_content, null);
					holder.crm_row = view.findViewById(R.id.crm_row);
					holder.name = (TextView) view.findViewById(R.id.name);
					holder.crm_img = (ImageView) view.findViewById(R.id.crm_img);

					view.setTag(holder);
				} else {
					holder = (CrmViewHolder) view.getTag();
				}

				holder.crm = crmVo;
				holder.name.setText(crmVo.getTitle());
				// The placeholder avatar shows until the image at src has loaded.
				Picasso.with(context).load(crmVo.getSrc()).placeholder(R.drawable.default_avatar).into(holder.crm_img);
				// 各区域点击事件
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The href checks run in this order, so an href containing both
							// "tovisit()" and "schedule" opens the map page. The cast to Activity
							// for the animation needs the page's context to be an Activity.
							if (crmVo.getHref().contains("tovisit()")){
								Intent tomap = new Intent(context, BaiduPageActivity.class);
								context.startActivity(tomap);
								// 动画效果
								AnimationUtil.pushActivityAnimation((Activity) context);
							}else if (crmVo.getHref().contains("schedule")){
								LogUtil.d("0317==sch"+crmVo.getHref());
								Intent toSchedule = new Intent(context, ScheduleActivity.class);
								context.startActivity(toSchedule);
								// 动画效果
								AnimationUtil.pushActivityAnimation((Activity) context);
							}else{
								// Any other href goes to the page's handler as message what 7,
								// with the full URL as obj.
								Message msg = new Message();
								msg.what = 7;
								msg.obj = crmVo.getHref();
								handler.sendMessage(msg);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
						}
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
			}
			return view;
		}
	}

	/**
	 * Sends empty CustomRequestParams to the host plus "/api/pages/crm"; cacheTime is passed
	 * through to postCache.
	 */
	public void loadCrm(Long cacheTime) {
		
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		client.postCache(Config.getUrlHost() + "/api/pages/crm", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("result:" + result);
					JSONObject json = new JSONObject(result);
					//解析json
					long code = json.getLong("code");
					json.getString("message");
					// A code other than 200 posts an empty runnable, so the list keeps what it
					// last showed.
					if ( code == 200 ){
						// data is an array of groups, each an array of entries. The group index
						// becomes the entry's type, so [[a,b],[c]] gives three entries typed "0",
						// "0" and "1". src and href are prefixed with the host.
						JSONArray arr = json.getJSONArray("data");
						final List<Crm> crmList = new ArrayList<Crm>();
						for (int j = 0;j < arr.length();j++) {
							LogUtil.d("j==123:"+j);
							JSONArray group = arr.getJSONArray(j);
							for (int k = 0; k < group.length(); k++) {
								JSONObject item = group.getJSONObject(k);
								Crm crm = new Crm();
								crm.setSrc(Config.getUrlHost() + item.getString("src"));
								crm.setHref(Config.getUrlHost() + item.getString("href"));
								crm.setTitle(item.getString("title"));
								crm.setType(String.valueOf(j));
								crmList.add(crm);
							}

						}
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.d("result crmList:" + String.valueOf(crmList));
								// The adapter's list is changed and notified inside this runnable
								// on the UI thread, so the list never sees new data before the
								// notify.
								crmAdapter.setAdapterData(crmList);
								crmAdapter.notifyDataSetChanged();
							}
						});
					}else{
						((Activity)context).runOnUiThread(new Runnable() {
	                           @Override
	                           public void run() {
	                               
	                           }
	                       });
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs after success, a non-200 code or a parse exception alike, so both
					// refresh indicators always stop and the label is updated.
					setLastUpdateTime();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
				}
			}
		}, cacheTime);
	}
}
