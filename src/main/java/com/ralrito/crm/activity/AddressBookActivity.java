/*
 * Shows an address book: a header holding an organization list, a group-chat entry and a search
 * bar, followed by contacts sorted by pinyin with one letter heading per group and a side bar that
 * jumps to a letter. Contacts come from the server page by page, and each page is merged with the
 * rows already shown and re-sorted before ContactAdapter is refreshed. The fields currPage and
 * mLastPage carry the paging state that pull-down, pull-up and the local fallback all read and
 * change. When the first server page fails, loadContact reads the same page from local storage
 * instead. Every contact passes through filledData before it reaches the adapter, because the
 * section lookups read the first character of its nick pinyin.
 */
package com.ralrito.crm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.entity.OrgVo;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.PinYinUtils;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.widget.sort.CharacterParser;
import com.ralrito.crm.widget.sort.PinyinComparator;
import com.ralrito.crm.widget.sort.SideBar;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/addressBook")
public class AddressBookActivity extends IBaseActivity {

	/**
	 * Wraps listView. Its refresh callbacks drive paging, and it is told when a load finishes and
	 * whether more data exists.
	 */
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private ListView orgListView;
	private ContactAdapter contactAdapter;
	private OrgAdapter orgAdapter;
	/**
	 * One-based number of the next contact page to request. Pull-down resets it to 1, and each
	 * finished server reply or local load moves it forward.
	 */
	private int currPage=1;
	/**
	 * Page size sent as "size" to the server and used for local paging as well.
	 */
	private int pageSize = 200;
	/**
	 * Set once a page comes back empty. While it is true, loadContactFromServer sends no request
	 * and only marks that no more data exists.
	 */
	private boolean mLastPage = false;

	private SideBar sideBar;
	private TextView dialog;
	private PinyinComparator pinyinComparator;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_contact);
        super.onCreate(savedInstanceState);
        setHeaderTitle("通讯录");
        mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
		// for pull
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down starts over from page 1 and clears the end-of-data flag, so the next
				// reply replaces the list instead of appending to it.
				currPage = 1;
				mLastPage = false;
				mPullListView.setHasMoreData(true);
				try {
					loadContactFromServer();
					loadOrg(Config.COMMON_NO_CACHE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Pull-up only asks for the next page of contacts. The organization list is reloaded
			// only on pull-down.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					loadContactFromServer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(mActivity.getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);
		// The header is inflated against listView without attaching it, then added as a header
		// view, so every adapter position is offset by getHeaderViewsCount().
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_contact_header, listView, false);
		listView.addHeaderView(view);
		orgListView = (ListView) view.findViewById(R.id.orglistview);
		orgListView.setDividerHeight(0);
		orgAdapter = new OrgAdapter(mActivity);
		orgListView.setAdapter(orgAdapter);
		View gchatView = view.findViewById(R.id.groupchat);
		gchatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.startActivity(new Intent(mActivity, GroupsActivity.class));
				AnimationUtil.pushActivityAnimation(mActivity);
			}
		});
		contactAdapter = new ContactAdapter(mActivity);
		listView.setAdapter(contactAdapter);
		setLastUpdateTime();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// parent.getItemAtPosition goes through the list's header-aware adapter, so
					// the position already includes the header row.
					Contact em = (Contact) parent.getItemAtPosition(position);
					ARouterUtil.build(ARouterUtil.Fragment+"/ralrito/employee/detail").withSerializable("employee", em).navigation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		/** 实例化汉字转拼音类 */
		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();
		sideBar = (SideBar) mActivity.findViewById(R.id.sidrbar);
		dialog = (TextView) mActivity.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The touched letter's character code is the section. getPositionForSection
				// returns an adapter index, or -1 when no contact sits under that letter; the
				// header count is added to turn the index into a list position.
				int position = contactAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position + listView.getHeaderViewsCount());
				}
			}
		});
		/**
		 * 搜索
		 */
		View searchbarView = view.findViewById(R.id.search_bar);
		searchbarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.startActivity(new Intent(mActivity, ContactSearchActivity.class));
				AnimationUtil.pushActivityAnimation(mActivity);
			}
		});
		// COMMON_NO_CACHE is passed as the cache time for the first load of both lists.
		initData(Config.COMMON_NO_CACHE);
    }

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * Formats as month-day hour:minute. A time of 0 gives an empty label instead of a formatted
	 * value.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}

	/**
	 * Both loads share one try block, so an exception thrown while starting loadOrg also skips
	 * loadContactFromServer.
	 */
	private void initData(Long cacheTime) {
		try {
			loadOrg(cacheTime);
			loadContactFromServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests page currPage of the contacts. A code-200 reply with rows is merged into the
	 * adapter, an empty list ends paging, and a failure on page 1 falls back to loadContact. In
	 * every case the finally block advances currPage and stops the refresh indicators.
	 */
	private void loadContactFromServer(){
		if(mLastPage == true){
			mPullListView.setHasMoreData(false);
			LogUtil.d("已加载完毕，pn:");
		}else {
			CacheAsyncHttpClient ca = new CacheAsyncHttpClient();
			RequestParams params = new CustomRequestParams();
			params.put("page", Integer.valueOf(currPage));
			params.put("size", Integer.valueOf(pageSize));
			ca.getCache(Config.getUrlHost() + "/api/user/contacts", params, new CacheAsyncHttpResponseHandler() {
				@Override
				public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
					try {
						String result = new String(bytes);
						LogUtil.d("result:" + result);
						JSONObject json = new JSONObject(result);
						// "data" is read before the code is checked, so a reply without it throws
						// and takes the same page-1 fallback as a non-200 code.
						long code = json.getLong("code");
						String codeMsg = json.getString("message");
						JSONObject data = json.getJSONObject("data");
						if (code == 200) {
							JSONArray list = data.getJSONArray("list");
							// An empty page ends paging. The early return still runs the finally
							// block, so currPage is advanced and the refresh indicators are
							// stopped.
							if(list.length() == 0){
								mLastPage = true;
								mPullListView.setHasMoreData(false);
								return;
							}
							List<Contact> contactVos = new ArrayList<Contact>();
							for (int i = 0; i < list.length(); i++) {
								JSONObject initObj = list.getJSONObject(i);
								Contact contactVo = new Contact();
								contactVo.setEmpId(initObj.optString("EMPID"));
								contactVo.setHxUser(initObj.optString("HXUSER"));
								contactVo.setNickName(initObj.optString("NICKNAME"));
								contactVo.setOrgId(initObj.optString("ORGID"));
								contactVo.setOrgUnitName(initObj.optString("ORGUNITNAME"));
								contactVo.setPositionName(initObj.optString("POSITIONNAME"));
								contactVo.setOrgUnitId(initObj.optString("ORGUNITID"));
								contactVo.setOrgName(initObj.optString("ORGNAME"));
								contactVo.setPositionId(initObj.optString("POSITIONID"));
								contactVo.setAvatar(initObj.optString("AVATAR"));

								if (!StringUtils.isEmpty(contactVo.getNickName())) {
									contactVo.setNickPinyin(PinYinUtils.getPinYin(contactVo.getNickName()));
								}
								contactVos.add(contactVo);
							}
							filledData(contactVos);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Page 1 replaces the list. The reply arrives on the UI thread,
									// so this runs at once, before the finally block increments
									// currPage.
									if (currPage == 1) {
										contactAdapter.clearAdapterData();
									}
									// The new page is added first, then the rows already shown,
									// and the whole list is sorted again, so the order depends
									// only on pinyinComparator and not on arrival order.
									contactVos.addAll(contactAdapter.getAdapterData());
									Collections.sort(contactVos, pinyinComparator);
									contactAdapter.setAdapterData(contactVos);
									contactAdapter.notifyDataSetChanged();
								}
							});
						}else{
							if(currPage == 1) {
								mLastPage = false;
								loadContact(Config.COMMON_NO_CACHE, 1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if(currPage == 1) {
							mLastPage = false;
							loadContact(Config.COMMON_NO_CACHE, 1);
						}
					} finally {
						// Runs for success, empty pages and errors alike. For example, a
						// successful page 1 leaves currPage at 2 for the next pull-up.
						currPage++;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLastUpdateTime();
								mPullListView.onPullDownRefreshComplete();
								mPullListView.onPullUpRefreshComplete();
							}
						});
					}
				}
			},Config.COMMON_NO_CACHE);
		}

	}

	/**
	 * Builds one page of contacts from the local user store on a background thread and posts the
	 * result to the UI thread in the same way as the server path. This path gives contacts no full
	 * pinyin; their nick pinyin comes only from filledData.
	 */
	public void loadContact(Long cacheTime, final int page){

		new Thread(){
			public void run(){
				try {
					final List<Contact> db =DbHelper.findContactByName("");
					LogUtil.d("db:"+db);
					Map<String,Object> reData = UserUtils.findContactsByPage(page,pageSize,"");
					List<User> list = (List<User>) reData.get("list");

					int tp = (int) reData.get("totalPage");
					// An empty local page ends paging, just as an empty server page does.
					mLastPage = list.size() > 0 ? false:true;


					final List<Contact> contactVos = new ArrayList<Contact>();
					for (int i = 0; i < list.size(); i++) {
						User user = list.get(i);
						Contact contactVo = new Contact();
						contactVo.setEmpId(user.getEmpId());
						contactVo.setHxUser(user.getUsername());
						contactVo.setNickName(user.getNick());
						contactVo.setOrgId(user.getOrgunitName());
						contactVo.setOrgUnitName(user.getOrgunitName());
						contactVo.setPositionName(user.getPositionName());
						contactVo.setOrgName(user.getOrgName());
						contactVo.setPositionId(user.getPositionId());
						contactVo.setOrgId(user.getOrgName());
						contactVo.setAvatar(user.getAvatar());
						contactVos.add(contactVo);
					}
					filledData(contactVos);
					LogUtil.d("result1 currPage:"+currPage);
					if(page == 1) {
						if(contactVos.size() == 0){
							LogUtil.d("联系人列表无数据 开始同步:"+currPage);
						}
					}

					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtil.d("result2 currPage:"+currPage);
							LogUtil.d("result contactVos:"+contactVos);
							// Page 1 replaces the list, on the UI thread that reads it.
							if(page == 1) {
								contactAdapter.clearAdapterData();
							}
							contactVos.addAll(contactAdapter.getAdapterData());
							Collections.sort(contactVos, pinyinComparator);
							contactAdapter.setAdapterData(contactVos);
							contactAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The next page follows the local one, even when reading the local data fails.
					// Set on the UI thread, after the server reply that fell back here has advanced
					// currPage itself.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currPage = page + 1;
							setLastUpdateTime();
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
						}
					});
				}
			}
		}.start();
	}


	/**
	 * Gives each contact a one-character section key, A to Z or "#". ContactAdapter depends on
	 * this key being non-empty, because getSectionForPosition and getPositionForSection read its
	 * first character.
	 */
	private void filledData(List<Contact> date) {
		for (Contact sortModel : date) {
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(sortModel.getNickName());
			// Only the first pinyin letter is kept, so setNickPinyin replaces the full pinyin set
			// earlier with a one-character section key. For example, a pinyin of "zhang" gives
			// "Z", and a leading digit or an empty nickname gives "#".
			String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setNickPinyin(sortString.toUpperCase());
			} else {

				sortModel.setNickPinyin("#");
			}
		}
	}

	/**
	 * 加载组织机构列表数据
	 */
	public void loadOrg(Long cacheTime) {
		final CacheAsyncHttpClient ca = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		ca.getCache(Config.getUrlHost()+"/api/orgs", params, new CacheAsyncHttpResponseHandler(){

			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
				try {
					String result = new String(bytes);
					LogUtil.d("result:" + result);
					JSONObject json = new JSONObject(result);
					long code = json.getLong("code");
					String codeMsg = json.getString("message");
					JSONObject data = json.getJSONObject("data");
					if (code == 200) {
						JSONArray orgs = data.getJSONArray("orgs");
						final List<OrgVo> orgVoList = new ArrayList<OrgVo>();
						for (int i = 0; i < orgs.length(); i++) {
							JSONObject initObj = orgs.getJSONObject(i);
							OrgVo orgVo = new OrgVo();
							// getString throws if ORGID or SHORTNAME is missing. The exception is
							// caught below, so one bad entry drops the whole update and the old
							// list stays on screen.
							orgVo.setOrgId(initObj.getString("ORGID"));
							orgVo.setShortName(initObj.getString("SHORTNAME"));
							orgVoList.add(orgVo);
						}

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.d("result orgVoList:" + orgVoList);
								orgAdapter.setAdapterData(orgVoList);
								orgAdapter.notifyDataSetChanged();
							}
						});
					} else{
						// For a non-200 code, nothing in the organization list changes.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, cacheTime);
	}

	/**
	 * Adapter for the organization rows inside the list header. It keeps its own list, so
	 * setAdapterData copies the rows it is given instead of keeping the caller's list.
	 */
	class OrgAdapter extends BaseAdapter {
		private Context mContext;
		List<OrgVo> mOrgVoList;

		public OrgAdapter(Context context) {
			mContext = context;
			mOrgVoList = new ArrayList<OrgVo>();
		}

		public void setAdapterData(List<OrgVo> orgVoList) {
			mOrgVoList.clear();
			mOrgVoList.addAll(orgVoList);
		}

		public void clearAdapterData() {
			mOrgVoList.clear();
		}

		public void addAdapterData(List<OrgVo> orgVoList) {
			mOrgVoList.addAll(orgVoList);
		}

		@Override
		public int getCount() {
			return mOrgVoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrgVoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				final OrgVo orgVo = mOrgVoList.get(position);
				OrgViewHolder holderHelper = null;
				if (null == convertView) {
					holderHelper = new OrgViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_header_listview_item,
							null);
					holderHelper.name = (TextView) convertView.findViewById(R.id.name);
					convertView.setTag(holderHelper);
				} else {
					holderHelper = (OrgViewHolder) convertView.getTag();
				}
				holderHelper.orgVo = orgVo;
				holderHelper.name.setText(orgVo.getShortName());
				// The listener is set again on every bind, so a recycled row always opens the
				// organization it shows now. It passes the id and short name to the org-structure
				// screen and marks the caller as the address book.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ARouterUtil.build("/ralrito/me/orgStructure").withString("orgId", orgVo.getOrgId()).withString("ORGUNITNAME", orgVo.getShortName())
								.withString("onclickType", "addressBook").navigation();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	private static class OrgViewHolder {

		public OrgVo orgVo;
		public TextView name;
	}

	/**
	 * Holds the merged contact list. As a SectionIndexer, a section is the character code of a
	 * contact's first nick-pinyin letter, for example 'Z' gives 90.
	 */
	class ContactAdapter extends BaseAdapter implements SectionIndexer{
		private Context mContext;
		List<Contact> mContactVoList;

		public ContactAdapter(Context context) {
			mContext = context;
			mContactVoList = new ArrayList<Contact>();
		}

		/**
		 * Clears and then copies, so the list passed in stays separate from the adapter. The load
		 * paths pass a list that already contains the old rows, which is why clearing first does
		 * not lose them.
		 */
		public void setAdapterData(List<Contact> contactVoList) {
			mContactVoList.clear();
			mContactVoList.addAll(contactVoList);
		}

		public void clearAdapterData() {
			mContactVoList.clear();
		}

		public void addAdapterData(List<Contact> contactVoList) {
			mContactVoList.addAll(contactVoList);
		}

		/**
		 * Returns the live backing list rather than a copy. The load callbacks read it only on the
		 * UI thread, just before replacing it.
		 */
		public List<Contact> getAdapterData(){
			return mContactVoList;
		}

		@Override
		public int getCount() {
			return mContactVoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mContactVoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				final Contact contactVo = mContactVoList.get(position);
				ViewHolder holderHelper = null;
				if (null == convertView) {
					holderHelper = new ViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_listview_item, null);
					holderHelper.name = (TextView) convertView.findViewById(R.id.name);
					holderHelper.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
					holderHelper.content = (TextView) convertView.findViewById(R.id.content);
					holderHelper.header_image = (ImageView) convertView.findViewById(R.id.header_image);
					convertView.setTag(holderHelper);
				} else {
					holderHelper = (ViewHolder) convertView.getTag();
				}
				// 根据position获取分类的首字母的Char ascii值
				int section = getSectionForPosition(position);

				// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
				if (position == getPositionForSection(section)) {
					holderHelper.tvLetter.setVisibility(View.VISIBLE);
					holderHelper.tvLetter.setText(contactVo.getNickPinyin());
				} else {
					holderHelper.tvLetter.setVisibility(View.GONE);
				}

				holderHelper.contactVo = contactVo;
				holderHelper.name.setText(StringUtils.filteEmpty(contactVo.getNickName()));
				// Shows the org unit and position separated by a bar, with filteEmpty applied to
				// each part.
				holderHelper.content.setText(StringUtils.filteEmpty(contactVo.getOrgUnitName()) +" | "+StringUtils.filteEmpty(contactVo.getPositionName()));
				//图像
				Picasso.with(mActivity).load(contactVo.getAvatar()).placeholder(R.drawable.default_avatar).into(holderHelper.header_image);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * 根据ListView的当前位置获取分类的首字母的Char ascii值
		 */
		public int getSectionForPosition(int position) {
			return mContactVoList.get(position).getNickPinyin().charAt(0);
		}

		/**
		 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
		 */
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mContactVoList.get(i).getNickPinyin();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}

			return -1;
		}

		/**
		 * 提取英文的首字母，非英文字母用#代替。
		 */
		private String getAlpha(String str) {
			String sortStr = str.trim().substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortStr.matches("[A-Z]")) {
				return sortStr;
			} else {
				return "#";
			}
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	/**
	 * Cached child views of one contact row, stored as the row's tag so that getView does not
	 * search for them again.
	 */
	private static class ViewHolder {

		public Contact contactVo;
		public TextView name;
		public TextView content;
		public TextView tvLetter;
		public ImageView header_image;
	}

}
