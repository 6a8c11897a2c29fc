/*
 * Shows one chat conversation as a list of article cards and builds a bottom menu from a server
 * reply, whose entries open popups of H5 links. onCreate reads the "userId" extra into from, looks
 * up that conversation, starts the menu request and fills the list. loadMessage keeps the oldest
 * shown message id in lastMsgId, so each pull-down adds the next older page to the top. Between
 * onResume and onStop, new messages for the same id are added live and all others go to the
 * notifier. Long-pressing a card opens a context menu whose result copies, deletes or forwards
 * that message.
 */
package com.ralrito.crm.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.activity.ContextMenu;
import com.easemob.chatuidemo.activity.ForwardMessageActivity;
import com.easemob.chatuidemo.utils.DateUtils;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.ViewHolder;
import com.ralrito.crm.widget.ActionItem;
import com.ralrito.crm.widget.HeaderMenuPopup;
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
import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/eyaoren/message/information")
public class InformationActivity extends IBaseActivity implements EMEventListener {

	private ClipboardManager clipboard;
	/**
	 * Stays null if the lookup in onCreate throws.
	 */
	private EMConversation conversation;
	private PullToRefreshListView mPullListView;
    ListView listView;
	GridView gridView;
	CommonAdapter commonAdapter;
	/**
	 * Messages asked for per database page; a page shorter than this means no older messages
	 * remain.
	 */
	int PAGE_SIZE = 20;
	/**
	 * Id of the oldest message shown; empty means nothing is loaded yet, so loadMessage seeds it
	 * from the conversation's last message.
	 */
	String lastMsgId = "";
	/**
	 * Only the first load keeps transcript scrolling, so the list opens at the newest message;
	 * later loads add older pages without jumping to the bottom.
	 */
	boolean isFirstLoad = true;
	Intent lastIntent;
	/**
	 * Conversation id from the "userId" extra; onEvent compares incoming senders or targets
	 * against it.
	 */
	String from;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_message_infomation);
		super.onCreate(savedInstanceState);

		lastIntent = getIntent();

		from = lastIntent.getStringExtra("userId");
		// Only this id sets a fixed header title; any other id keeps the layout's default.
		if("-2".equals(from)){
			CommonView.setHeaderTitle(this,"易药资讯");
		}

		try {
			conversation = EMChatManager.getInstance().getConversation(from);
		}catch (Exception ex){
			ex.printStackTrace();
		}

		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMessage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
		// Pull-up is off, so only pull-down loads more, and only older pages.
		mPullListView.setPullLoadEnabled(false);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(this.getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);

        // Scrolls to the bottom whenever items are added; loadMessage turns this off after the
        // first load.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		gridView = (GridView) findViewById(R.id.bottom_grid);


		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// initAdapter must run before loadMessage, which adds to commonAdapter; the menu request
		// is asynchronous and fills the grid later.
		loadMenuFromServer();
		initAdapter();
		loadMessage();
	}

	private void initBottom(final List<JSONObject> list){

        gridView.setVisibility(View.VISIBLE);
        // One column per top-level menu entry, which initPopup also uses to size each popup.
        gridView.setNumColumns(list.size());

		CommonAdapter<JSONObject> gridViewAdapter = new CommonAdapter<JSONObject>(mActivity,list) {
			@Override
			public int getLayoutId(JSONObject item) {
				return R.layout.layout_message_infomation_grid_item;
			}

			@Override
			public void convert(ViewHolder holder, JSONObject item) {
				TextView name = (TextView) holder.getView(R.id.name);
				try {
					name.setText(item.optString("name"));
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		};

		gridView.setAdapter(gridViewAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = (JSONObject) parent.getItemAtPosition(position);
				try {
					// An entry without a "list" of sub-items opens no popup.
					if (item.optJSONArray("list") != null) {
						initPopup(view, item.optJSONArray("list"));
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		});
	}

	private void loadMenuFromServer(){
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();

		RequestParams params = new CustomRequestParams();
		// Only a reply with code 200 builds the menu; a parse error or any other code leaves the
		// grid as it is.
		client.getCache(Config.getUrlHost() + "/api/article/type", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] response) {
					// 初始化数据
					try {
						String result = new String(response);
						LogUtil.d("result:" + result);

						JSONObject resultJson = new JSONObject(result);

						long code = resultJson.getLong("code");

						String message = resultJson.getString("message");

						JSONArray data = resultJson.getJSONArray("data");

						if (code == 200) {
							final List<JSONObject> dataList = new ArrayList<>();
							for (int index = 0; index < data.length(); index++) {
								JSONObject item = data.getJSONObject(index);
								dataList.add(item);
							}

							// initBottom changes views, so it is posted to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initBottom(dataList);
								}
							});
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
		},Config.COMMON_NO_CACHE);
	}

    /**
     * Throws JSONException if a sub-item is not a JSON object.
     */
    private void initPopup(View view, final JSONArray list) throws JSONException {

        WindowManager wm = getWindowManager();
        // Example: on a 1080 px wide screen with 4 columns, the popup is 1080 / 4 - 40 = 230 px
        // wide.
        int width = wm.getDefaultDisplay().getWidth();

		// Each popup is one grid column wide less 40 px.
		HeaderMenuPopup menuPopup = new HeaderMenuPopup(mActivity, width / gridView.getNumColumns() - 40, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Actions are added in array order, so a popup position is also the index into list.
		for(int i=0;i<list.length();i++){
			JSONObject menu = list.getJSONObject(i);
			menuPopup.addAction(new ActionItem(mActivity,menu.optString("name")));
		}

		menuPopup.setItemOnClickListener(new HeaderMenuPopup.OnItemOnClickListener()
		{
			@Override
			public void onItemClick(ActionItem item, int position)
			{
				try {
					JSONObject menu = list.getJSONObject(position);
					// Routes to ARouterUtil.H5 followed by the sub-item's "url"; optString gives
					// an empty string if "url" is missing.
					ARouterUtil.build(ARouterUtil.H5 + menu.optString("url")).navigation();
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		});
		menuPopup.show(view);
    }

    /**
     * Sets the pull header's label to the current time; loadMessage's finally block calls it.
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // Zero yields an empty label rather than a formatted time.
        if (0 == time) {
            return "";
        }
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));

    }

	/**
	 * Each message becomes an article card: the text body is the title, and the "imageUrl" and
	 * "url" attributes give the picture and the link target.
	 */
	void initAdapter(){
		commonAdapter = new CommonAdapter<EMMessage>(mActivity, new ArrayList<EMMessage>()) {
			@Override
			public int getLayoutId(EMMessage item) {
				return R.layout.layout_message_infomation_item_article;
			}

			@Override
			public void convert(ViewHolder holder, EMMessage item, final int postion) {
				TextView title = (TextView) holder.getView(R.id.title);
				ImageView image = (ImageView) holder.getView(R.id.image);
				TextView time = (TextView) holder.getView(R.id.time);

				try {
					// A non-text body or a missing attribute throws here; the catch leaves the
					// card only partly filled.
					TextMessageBody body = (TextMessageBody)item.getBody();

					title.setText(body.getMessage());

					time.setText(DateUtils.getTimestampString(new Date(item.getMsgTime())));

					String content = item.getStringAttribute("content");

					String imageUrl = item.getStringAttribute("imageUrl");
					final String url = item.getStringAttribute("url");

					// The picture loads only when imageUrl is non-empty.
					if (!StringUtils.isEmpty(imageUrl)) {
						Picasso.with(mActivity).load(imageUrl)
								.placeholder(R.drawable.default_picture)
								.into(image);
					}

					holder.getView(R.id.article).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ARouterUtil.build(ARouterUtil.H5 + url).navigation();
						}
					});

					holder.getView(R.id.article).setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Request code 3 and the row position come back in onActivityResult,
							// which acts on the chosen menu item.
							mActivity.startActivityForResult(new Intent(mActivity, ContextMenu.class)
									.putExtra("position", postion).putExtra("type", EMMessage.Type.TXT.ordinal()), 3);
							return true;
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		listView.setAdapter(commonAdapter);
	}

	/**
	 * 加载消息
	 */
	void loadMessage(){

		// Later loads add rows at the top, and transcript scrolling would pull the view away from
		// them.
		if(!isFirstLoad){
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		}

		try {
			final List<EMMessage> list = new ArrayList<EMMessage>();

			// On the first call, the newest message seeds the cursor and is added itself, because
			// loadMoreMsgFromDB returns messages older than the given id.
			if(StringUtils.isEmpty(lastMsgId)) {
				EMMessage lastMessage = conversation.getLastMessage();
				if(lastMessage != null) {
					lastMsgId = lastMessage.getMsgId();
					list.add(lastMessage);
				}
			}

			List<EMMessage> tempList = conversation.loadMoreMsgFromDB(lastMsgId,PAGE_SIZE);

			if(tempList != null && tempList.size() > 0) {
				// Index 0 is the oldest of the page, so the next pull starts before it. Example:
				// with 50 stored messages, the first call shows 1 + 20, the second adds 20, and
				// the third returns 9, fewer than PAGE_SIZE, so pull-down is switched off.
				lastMsgId = tempList.get(0).getMsgId();
				list.addAll(0, tempList);

				if (tempList.size() < PAGE_SIZE) {
					mPullListView.setPullRefreshEnabled(false);
				}
			} else {
				mPullListView.setPullRefreshEnabled(false);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Adds the whole batch at the top and keeps its order.
					commonAdapter.addList(0,list);
				}
			});
			conversation.markAllMessagesAsRead();

		}catch (Exception ex){
			ex.printStackTrace();
		}finally {
			// Runs even after an error, so the refresh header always stops spinning and the
			// first-load flag is cleared.
			setLastUpdateTime();

			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();

			isFirstLoad = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onStop, so events arrive only while the activity is
		// visible.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventDeliveryAck, EMNotifierEvent.Event.EventReadAck });
	}
	@Override
	protected void onStop() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onStop();
	}
	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
			case EventNewMessage: {
				final EMMessage message = (EMMessage) event.getData();
				LogUtil.d("自定义消息："+message);

				String username = null;
				// 群组消息
				if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
					username = message.getTo();
				} else {
					// 单聊消息
					username = message.getFrom();
				}

				// 如果是当前会话的消息，刷新聊天页面
				if (username.equals(from)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A live message is added to the end, below the loaded history.
							commonAdapter.add(message);
						}
					});

					// 当前会话的消息全部标为已读
					conversation.markAllMessagesAsRead();
					// 震动并播放提示音
					HXSDKHelper.getInstance().getNotifier().viberateAndPlayTone(message);
				} else {
					// 如果消息不是和当前聊天ID的消息  通知栏提示新消息
					HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
				}
				break;
			}
			case EventDeliveryAck:
				break;
			case EventReadAck:
				break;
			default:
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 3 is the long-click request; result 1 copies, 2 deletes and 3 forwards the message
		// at the returned position.
		if (requestCode == 3) {
			switch (resultCode) {
				case 1:
					//复制消息
					EMMessage copyMsg = (EMMessage) commonAdapter.getItem(data.getIntExtra("position", -1));
					clipboard.setText(((TextMessageBody) copyMsg.getBody()).getMessage());
					break;
				case 2:
					//删除消息
					EMMessage deleteMsg = (EMMessage) commonAdapter.getItem(data.getIntExtra("position", -1));
					// Removed from the conversation store first and then from the adapter, so a
					// later page load does not bring it back.
					conversation.removeMessage(deleteMsg.getMsgId());
					commonAdapter.remove(deleteMsg);
					break;
				case 3:
					// 转发消息
					EMMessage forwardMsg = (EMMessage) commonAdapter.getItem(data.getIntExtra("position", 0));
					Intent intent = new Intent(this, ForwardMessageActivity.class);
					// Only the message id is passed; the forwarding screen gets the message itself
					// from that id.
					intent.putExtra("forward_msg_id", forwardMsg.getMsgId());
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	}
}
