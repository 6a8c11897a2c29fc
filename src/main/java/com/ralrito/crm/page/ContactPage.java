/*
 * Builds the contacts screen: a pull-to-refresh list of contacts sorted by pinyin initial, with a
 * header holding an organisation list, a group-chat entry and a search bar. Contacts are fetched
 * page by page on a background thread from UserUtils, turned into Contact rows, and merged into
 * ContactAdapter on the UI thread. Organisations come from the "/api/orgs" endpoint through the
 * caching HTTP client and fill OrgAdapter. currPage and mLastPage are shared paging state:
 * pull-down and reload reset them, and each loadContact call advances them. Taps on contacts or
 * organisations are posted to the page's handler as message what=7 carrying a relative path.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.core.lib.util.StringUtils;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.R;
import com.ralrito.crm.activity.ContactSearchActivity;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.entity.OrgVo;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.view.IPage;
import com.ralrito.crm.widget.sort.CharacterParser;
import com.ralrito.crm.widget.sort.ClearEditText;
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

@SuppressWarnings("deprecation")
public class ContactPage extends IPage {
    private ContactAdapter contactAdapter;
    /**
     * One-based page index for the next contact request; it is advanced after every load attempt,
     * whether it succeeded or not.
     */
    private int currPage = 1;
    /**
     * Number of contacts requested per page.
     */
    private int pageSize = 200;
    private PullToRefreshListView mPullListView;
    private OrgAdapter orgAdapter;
    private ListView listView;
    /**
     * Set once a page comes back empty; after that, loadContact only turns off the footer's
     * more-data state and makes no request.
     */
    private boolean mLastPage = false;
    
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private SideBar sideBar;
    private TextView dialog;
    private ClearEditText mClearEditText;

    public ContactPage(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.layout_contact, null);
        CommonView.setHeaderTitle(view, "通讯录");
        mPullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh);
        // Pull-down starts over from page 1 and bypasses the cache for both lists; pull-up fetches
        // the next contact page only.
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the paging state before loading is what lets a finished list be
                // fetched again.
                currPage = 1;
                mLastPage = false;
                mPullListView.setHasMoreData(true);
                try {
                    loadContact(Config.COMMON_NO_CACHE);
                    loadOrg(Config.COMMON_NO_CACHE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    loadContact(Config.COMMON_CACHE_5M);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // 上拉加载可用
        mPullListView.setPullLoadEnabled(true);

        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(context.getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        // The header is inflated with the list as parent but not attached, so it gets the list's
        // layout params and is then added as a header row.
        View header = LayoutInflater.from(context).inflate(R.layout.layout_contact_header, listView,
                false);
        listView.addHeaderView(header);

        ListView orgListView = (ListView) header.findViewById(R.id.orglistview);
        orgAdapter = new OrgAdapter(context);
        orgListView.setAdapter(orgAdapter);

        header.findViewById(R.id.groupchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, GroupsActivity.class));
                AnimationUtil.pushActivityAnimation((Activity) context);
            }
        });

        contactAdapter = new ContactAdapter(context);
        listView.setAdapter(contactAdapter);

        setLastUpdateTime();

        // The position given here includes the header row, and parent resolves it through the
        // list's wrapping adapter; any failed cast or lookup is caught and only printed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // 获取这个位置的联系人
                    Contact contact = (Contact) parent.getItemAtPosition(position);
                    Message msg = new Message();
                    // Navigation is delegated to the handler: what=7 carries a relative path that
                    // holds the contact's employee id.
                    msg.what = 7;
                    msg.obj = "/add/friend?empId=" + contact.getEmpId();
                    handler.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        pinyinComparator = new PinyinComparator();
      	
		characterParser = CharacterParser.getInstance();
		
		sideBar = (SideBar) view.findViewById(R.id.sidrbar);
		dialog = (TextView) view.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			// The touched letter's char code is the section; -1 means no contact is filed under
			// it, so the list does not move.
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = contactAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					listView.setSelection(position);
				}
				
			}
		});
        
        header.findViewById(R.id.search_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ContactSearchActivity.class));
                AnimationUtil.pushActivityAnimation((Activity) context);
            };
        });

    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /**
     * A zero timestamp gives an empty label; otherwise the format is month-day and 24-hour time,
     * e.g. 7 March at 1:05 pm gives "03-07 13:05".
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
        // First display loads contacts and organisations using the COMMON_CACHE_2M setting.
        initData(Config.COMMON_CACHE_2M);
    }

    @Override
    public void reload() {
        // Reload fetches again only when no contacts are shown, restarting from page 1 without the
        // cache.
        if (contactAdapter.getCount() == 0) {
            mLastPage = false;
            currPage = 1;
            mPullListView.setHasMoreData(true);
            loadContact(Config.COMMON_NO_CACHE);
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void viewDidUnload() {

    }

    @Override
    public void setUrl(String url) {

    }

    @Override
    public void setNeedReload(boolean needReload) {

    }

    @Override
    public void hideBackBtn() {
    }

    @Override
    public void showCloseBtn() {
    }

    @Override
    public void hideCloseBtn() {

    }

    @Override
    public void showCodeBtn() {
    }

    /**
     * Both loads are started here. loadOrg is asynchronous and loadContact spawns its own thread,
     * so neither waits for the other.
     */
    private void initData(Long cacheTime) {
        try {
            loadContact(cacheTime);
            loadOrg(cacheTime);
       } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example with pageSize 200: page 1 returns 200 users and currPage becomes 2; a pull-up
     * fetches page 2, and if that is empty mLastPage is set, so the next pull-up only disables
     * more-data.
     */
    public void loadContact(Long cacheTime) {
		if (mLastPage) {
			mPullListView.setHasMoreData(false);
			LogUtil.d("已加载完毕，pn:");
		} else {
			// The lookup runs off the UI thread; every view change below is posted back through
			// runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, Object> reData = UserUtils.findContactsByPage(currPage, pageSize, "");
						final List<User> list = (List<User>) reData.get("list");
						((Integer) reData.get("totalPage")).intValue();

						// An empty page marks the end; a shorter but non-empty page does not.
						mLastPage = list.size() == 0;
						final List<Contact> contactVos = new ArrayList<Contact>();
						// Each User becomes one Contact; the pinyin initial is filled in
						// afterwards by filledData.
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
						// 为数据填充拼音首字母
						filledData(contactVos);
						LogUtil.d("result1 currPage:" + currPage);
						final boolean firstPage = currPage == 1;
						if (firstPage){
						    // An empty first page starts a contact sync through UserUtils; this
						    // page is not fetched again here.
						    if(contactVos.size()==0){//首次同步,同步数据为空
						        LogUtil.d("联系人列表无数据 开始同步:" + currPage);
						        UserUtils.synchronContact();
						    }
						}
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (firstPage) {
									// On page 1 the old rows are dropped, so the merge below keeps
									// only the fresh page.
									contactAdapter.clearAdapterData();
								}
								LogUtil.d("result2 currPage:" + currPage);
								LogUtil.d("result contactVos:" + String.valueOf(contactVos));
								// getAdapterData returns the adapter's live list, so the rows
								// already shown are copied into contactVos before setAdapterData
								// clears that list.
								contactVos.addAll(contactAdapter.getAdapterData());
								// Sorting the merged list keeps rows with the same initial next to
								// each other, which the section lookup and letter headers rely on.
								Collections.sort(contactVos, pinyinComparator);
								contactAdapter.setAdapterData(contactVos);
								
								contactAdapter.notifyDataSetChanged();
							}
						});

					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// The page advances even when the request threw, and both pull indicators
						// are always completed, so the list never stays in a refreshing state.
						currPage++;
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLastUpdateTime();
								mPullListView.onPullDownRefreshComplete();
								mPullListView.onPullUpRefreshComplete();
							}
						});

					}

				}
			}.start();
		}
	}

    /**
     * Sets each contact's nickPinyin to a single uppercase letter or "#". For example, if
     * getSelling returns "wang" the key is "W", and if it returns "3abc" the key is "#".
     */
    private void filledData(List<Contact> contacts) {
        for (Contact contact : contacts) {
            // 汉字转换成拼音
            String pinyin = characterParser.getSelling(contact.getNickName());
            // Only the first pinyin letter is kept; a nick whose pinyin is empty is filed under #.
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                contact.setNickPinyin(sortString.toUpperCase());
            } else {
                contact.setNickPinyin("#");
            }
        }
    }
    
    /**
     * A GET to the host's "/api/orgs" path through getCache with the given cache time; on success
     * the organisation list is replaced on the UI thread.
     */
    public void loadOrg(Long cacheTime) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        client.getCache(Config.getUrlHost() + "/api/orgs", params, new CacheAsyncHttpResponseHandler() {

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);
                    JSONObject json = new JSONObject(result);
                    // data is read before code is checked, so a response without a data object
                    // throws and is only printed, leaving the list unchanged.
                    long code = json.getLong("code");
                    json.getString("message");
                    JSONObject data = json.getJSONObject("data");
                    if (code == 200) {
                        // Each ORGID/SHORTNAME pair becomes one OrgVo, in response order.
                        JSONArray array = data.getJSONArray("orgs");
                        final List<OrgVo> orgVoList = new ArrayList<OrgVo>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject org = array.getJSONObject(i);
                            OrgVo orgVo = new OrgVo();
                            orgVo.setOrgId(org.getString("ORGID"));
                            orgVo.setShortName(org.getString("SHORTNAME"));
                            orgVoList.add(orgVo);
                        }
                        // 处理页面UI要放在UI主线程处理，否则报错：android.view.ViewRoot$CalledFromWrongThreadException:
                        // Only the original thread that created a view hierarchy can touch its views
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.d("result orgVoList:" + String.valueOf(orgVoList));
                                orgAdapter.setAdapterData(orgVoList);
                                orgAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {// 错误处理
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, cacheTime);
    }

    /**
     * Caches a contact row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView name;
        TextView tvLetter;
        TextView content;
        ImageView header_image;
        Contact contactVo;
    }

    /**
     * Holds the sorted contacts and maps pinyin initials to positions for the side bar and the
     * letter headers.
     */
    class ContactAdapter extends BaseAdapter implements SectionIndexer {
        List<Contact> mContactVoList;
        private Context mContext;

        public ContactAdapter(Context context) {
            this.mContext = context;
            mContactVoList = new ArrayList<Contact>();
        }

        /**
         * Replaces the contents in place, so the list object returned by getAdapterData stays the
         * same.
         */
        public void setAdapterData(List<Contact> contactVoList) {
            this.mContactVoList.clear();
            this.mContactVoList.addAll(contactVoList);
        }

        public void clearAdapterData() {
            this.mContactVoList.clear();
        }

        public void addAdapterData(List<Contact> contactVoList) {
            this.mContactVoList.addAll(contactVoList);
        }

        public List<Contact> getAdapterData() {
            return mContactVoList;
        }

        public int getCount() {
            return mContactVoList.size();
        }

        // 获取项组件
        public Object getItem(int position) {
            return mContactVoList.get(position);
        }

        // 项ID
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView; any exception while binding is printed, and the
         * view is returned as it stands.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final Contact contactVo = this.mContactVoList.get(position);

                ViewHolder holder = null;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_listview_item, null);
                    holder.name = ((TextView) convertView.findViewById(R.id.name));
                    holder.tvLetter = ((TextView) convertView.findViewById(R.id.catalog));
                    holder.content = ((TextView) convertView.findViewById(R.id.content));
                    holder.header_image = (ImageView) convertView.findViewById(R.id.header_image);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // 根据position获取分类的首字母的Char ascii值
                int section = getSectionForPosition(position);

                // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
                if (position == getPositionForSection(section)) {
                    holder.tvLetter.setVisibility(View.VISIBLE);
                    holder.tvLetter.setText(contactVo.getNickPinyin());
                } else {
                    holder.tvLetter.setVisibility(View.GONE);
                }

                holder.contactVo = contactVo;
                holder.name.setText(contactVo.getNickName());
                holder.content.setText(
                        StringUtils.empty2Nothing(contactVo.getOrgUnitName()) + " | " + StringUtils.empty2Nothing(contactVo.getPositionName()));
                // Picasso shows the default avatar while the image loads.
                Picasso.with(context).load(contactVo.getAvatar()).placeholder(R.drawable.default_avatar).into(holder.header_image);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        /**
         * 根据ListView的当前位置获取分类的首字母的Char ascii值
         */
        public int getSectionForPosition(int position) {
            // Returns the char code of the stored initial, e.g. 'B' gives 66 and "#" gives 35.
            return mContactVoList.get(position).getNickPinyin().charAt(0);
        }

        /**
         * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
         */
        public int getPositionForSection(int section) {
            // A linear scan that returns the first match, which is the section's start only
            // because the list is kept sorted; it returns -1 when no row matches.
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
         *
         * @param str
         * @return
         */
        private String getAlpha(String str) {
            // Requires a non-blank str; only its first non-space character decides the result.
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
     * Caches an organisation row's name view and the OrgVo it shows.
     */
    private static class OrgViewHolder {
        TextView name;
        OrgVo orgVo;
    }

    /**
     * Backs the organisation list in the header; its contents are replaced as a whole by loadOrg.
     */
    class OrgAdapter extends BaseAdapter {
        List<OrgVo> mOrgVoList;
        private Context mContext;

        public OrgAdapter(Context context) {
            this.mContext = context;
            mOrgVoList = new ArrayList<OrgVo>();
        }

        public void setAdapterData(List<OrgVo> orgVoList) {
            this.mOrgVoList.clear();
            this.mOrgVoList.addAll(orgVoList);
        }

        public void clearAdapterData() {
            this.mOrgVoList.clear();
        }

        public void addAdapterData(List<OrgVo> orgVoList) {
            this.mOrgVoList.addAll(orgVoList);
        }

        public int getCount() {
            return mOrgVoList.size();
        }

        // 获取项组件
        public Object getItem(int position) {
            return mOrgVoList.get(position);
        }

        // 项ID
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final OrgVo orgVo = this.mOrgVoList.get(position);

                OrgViewHolder holder = null;
                if (convertView == null) {
                    holder = new OrgViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_header_listview_item, null);
                    holder.name = ((TextView) convertView.findViewById(R.id.name));
                    convertView.setTag(holder);
                } else {
                    holder = (OrgViewHolder) convertView.getTag();
                }
                holder.orgVo = orgVo;
                holder.name.setText(orgVo.getShortName());
                // The listener is set on every bind, so a recycled row always sends the orgVo it
                // currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = new Message();
                        msg.what = 7;
                        // The path carries the organisation id and its short name as query
                        // parameters.
                        msg.obj = "/add/orgUnits?orgid=" + orgVo.getOrgId() + "&titleName=" + orgVo.getShortName();
                        handler.sendMessage(msg);
                    };
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}
