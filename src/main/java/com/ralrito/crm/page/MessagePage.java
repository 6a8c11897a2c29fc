/*
 * Shows the message tab: a pull-to-refresh list whose header holds three counters (work, task,
 * notice) loaded from HTTP endpoints, and whose rows are chat conversations from the Easemob chat
 * SDK. viewDidLoad and pull-down both go through initData, which starts the three counter requests
 * and refreshMessages. refreshMessages fetches joined groups on a background thread, then on the
 * UI thread drops group conversations whose group is not among them and hands the list to
 * MessageAdapter. Row taps open ChatActivity, long presses offer deletion, and header buttons post
 * messages to the shared handler or start GroupsActivity. The load paths use fields assigned in
 * initView, so it must have run first.
 */
package com.ralrito.crm.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.HxHelp;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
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
import org.json.JSONObject;

public class MessagePage extends IPage implements View.OnClickListener {

    /**
     * Header counter labels; loadWork, loadTask and loadNotice overwrite their text through
     * runOnUiThread.
     */
    private TextView work;
    private TextView task;
    private TextView notice;
    /**
     * Created once in initView; refreshMessages refills its list in place rather than replacing
     * the adapter.
     */
    private MessageAdapter messageAdapter;
    private ListView listView;
    private PullToRefreshListView mPullListView;

    public MessagePage(Context context, Handler handler) {
        super(context, handler);

    }

    @Override
    protected void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.layout_message, null);
        mPullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads everything with Config.COMMON_NO_CACHE, while the first load
                // in viewDidLoad passes Config.COMMON_CACHE_2M.
                initData(Config.COMMON_NO_CACHE);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(context.getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);

        CommonView.setHeaderTitle(view, "消息");
        CommonView.showHeaderButton(view, R.id.id_common_header_right_add); // 显示发起聊天按钮

        // Inflating against listView with attach set to false keeps the header's layout params
        // without adding it twice. addHeaderView then places it at position 0, so conversation
        // rows start at position 1.
        View header = LayoutInflater.from(context).inflate(R.layout.layout_message_header, listView, false);
        listView.addHeaderView(header);
        work = (TextView) header.findViewById(R.id.work);
        task = (TextView) header.findViewById(R.id.task);
        notice = (TextView) header.findViewById(R.id.notice);

        // 绑定事件
        view.findViewById(R.id.id_common_header_right_add).setOnClickListener(this);
        header.findViewById(R.id.work_row).setOnClickListener(this);

        // 消息列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Closes any ChatActivity that is already open before another is started. Any
                    // exception is swallowed, for example when no instance is recorded.
                    ChatActivity.activityInstance.finish();
                } catch (Exception e) {
                }
                // addHeaderView(View) registers the header without a data object, so tapping it
                // yields null here and the early return below ignores it.
                EMConversation em = (EMConversation) parent.getItemAtPosition(position);
                // 列表头部没有对应的会话
                if (em == null) {
                    return;
                }
                Intent intent = new Intent(context, ChatActivity.class);
                // Group chats pass chatType 2 with the group id. Single chats pass chatType 1 with
                // the peer's user id, the nick looked up through UserUtils, and the same id again
                // as EMPID.
                if (em.getIsGroup()) {
                    intent.putExtra("chatType", 2); // 群聊
                    intent.putExtra("groupId", em.getUserName());
                } else {
                    intent.putExtra("chatType", 1); // 单聊
                    intent.putExtra("userId", em.getUserName());
                    intent.putExtra("hx_n", UserUtils.getUserInfo(em.getUserName()).getNick());
                    intent.putExtra("EMPID", em.getUserName());

                }
                context.startActivity(intent);
                AnimationUtil.pushActivityAnimation((Activity)context);
            }
        });
        // 删除会话
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // On the header row em is null, so getUserName throws; the catch below
                    // swallows it and no dialog appears.
                    EMConversation em = (EMConversation) parent.getItemAtPosition(position);
                    final String userName = em.getUserName();
                    final String[] nameList = {"删除"};
                    final CustomListDialog dialog = new CustomListDialog(MessagePage.this.context, nameList);
                    dialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    // Removes the conversation through the chat manager, then
                                    // reloads the list so the row disappears.
                                    EMChatManager.getInstance().deleteConversation(userName);
                                    refreshMessages();
                                    break;
                            }
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning true consumes the long press, so the item click handler does not also
                // open the chat.
                return true;
            }
        });

        // 处理消息列表
        messageAdapter = new MessageAdapter(context, new ArrayList<EMConversation>());
        listView.setAdapter(messageAdapter);

        // Stamps the pull-to-refresh label with the current time as soon as the view is built.
        setLastUpdateTime();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /**
     * Formats an epoch-millisecond value as two-digit month-day and hour:minute in the default
     * locale, for example "03-05 14:07". Zero returns an empty label instead of the epoch start. A
     * new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads.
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
        initData(Config.COMMON_CACHE_2M);
    }

    /**
     * Starts the three counter requests and the conversation reload in that order. refreshMessages
     * returns as soon as its thread is started, so the finally block ends the pull-down indicator
     * and updates the label before the conversation list changes. The finally block runs even if
     * one of the loaders throws.
     */
    private void initData(Long cacheTime) {
        try {
            loadWork(cacheTime);
            loadTask(cacheTime);
            loadNotice(cacheTime);
            refreshMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mPullListView.onPullDownRefreshComplete();
            setLastUpdateTime();
        }
    }

    /**
     * Runs the group query off the UI thread, because getJoinedGroupsFromServer makes a network
     * call. All adapter changes are posted back with runOnUiThread, since a ListView adapter may
     * only change on the UI thread.
     */
    private void refreshMessages() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        final List<EMGroup> groups = EMGroupManager.getInstance().getJoinedGroupsFromServer();
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<EMConversation> deleteEMs = new ArrayList<EMConversation>();
                                // Reads the local conversation list from HxHelp, passing 20.
                                List<EMConversation> emConversationList = HxHelp.getMsgList(20);
                                // Only group conversations can be marked; single chats are always
                                // kept. Example: with conversations A (single), G1 (joined group)
                                // and G2 (group not returned by the server), only G2 is removed.
                                for (EMConversation em : emConversationList) {
                                    boolean isDelete = true;
                                    for (EMGroup group : groups) {
                                        if (em.isGroup() && em.getUserName().equals(group.getGroupId())) {
                                            isDelete = false;
                                        }
                                    }
                                    if (em.isGroup() && isDelete) {
                                        deleteEMs.add(em);
                                    }
                                }
                                // Removal happens in a second pass, because removing from
                                // emConversationList while iterating it above would throw
                                // ConcurrentModificationException.
                                for (EMConversation em : deleteEMs) {
                                    LogUtil.d("群不存在，删除id：" + em.getUserName());
                                    emConversationList.remove(em);
                                }
                                // setAdapterData copies into the adapter's own list;
                                // notifyDataSetChanged then redraws the rows.
                                messageAdapter.setAdapterData(emConversationList);
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception ex) {
                        // 处理异常
                        ((Activity) context).runOnUiThread(new Runnable() {
                            // If the group query fails, for example while offline, the unfiltered
                            // conversation list is shown instead, so stale group chats may stay
                            // visible.
                            @Override
                            public void run() {
                                messageAdapter.setAdapterData(HxHelp.getMsgList(20));
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                        ex.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception ex) {
            ex.printStackTrace();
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
     * Requests the work counts from /api/news/work/nums with cacheTime controlling cache use. The
     * label changes only when the body parses and code equals 200. Any missing key throws a
     * JSONException, which is caught, and the previous text stays.
     */
    public void loadWork(Long cacheTime) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        client.getCache(Config.getUrlHost() + "/api/news/work/nums", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        JSONObject data = json.getJSONObject("data");
                        final int applynumb = data.getInt("applynumb");
                        final int applynumb1 = data.getInt("applynumb1");
                        final int noAcconumb = data.getInt("noAcconumb");
                        final int noAcconumb1 = data.getInt("noAcconumb1");

                        final int costApplyCount = data.getInt("costApplyCount");
                        final int costNotBillCount = data.getInt("costNotBillCount");
                        final int costBillCount = data.getInt("costBillCount");

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The label shows the sum of all seven counts. For example,
                                // 1+0+2+0+3+0+1 gives "7 个工作".
                                work.setText(String.valueOf(applynumb + applynumb1 + noAcconumb + noAcconumb1 + costApplyCount + costNotBillCount + costBillCount) + " 个工作");
                            }
                        });
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, cacheTime);
    }

    /**
     * Same flow as loadWork against /api/news/task/nums, with two counts summed into the task
     * label.
     */
    public void loadTask(Long cacheTime) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        client.getCache(Config.getUrlHost() + "/api/news/task/nums", params,
                new CacheAsyncHttpResponseHandler() {
                    @Override
                    public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String result = new String(responseBody);
                            JSONObject json = new JSONObject(result);
                            long code = json.getLong("code");
                            json.getString("message");
                            if (code == 200) {
                                JSONObject data = json.getJSONObject("data");
                                final int aptanumb = data.getInt("aptanumb");
                                final int aptanumb1 = data.getInt("aptanumb1");
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For example, aptanumb 3 and aptanumb1 2 give "5 个任务".
                                        task.setText(String.valueOf(aptanumb + aptanumb1) + " 个任务");
                                    }
                                });
                            } else {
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
     * Same flow against /api/news/inform/nums, except the base handler's onCustomSuccess runs
     * first, before the body is parsed.
     */
    public void loadNotice(Long cacheTime) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        client.getCache(Config.getUrlHost() + "/api/news/inform/nums", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        JSONObject data = json.getJSONObject("data");

                        final int appnum = data.getInt("appnum");
                        final int appnum1 = data.getInt("appnum1");
                        final int advnum = data.getInt("advnum");
                        final int advnum1 = data.getInt("advnum1");
                        final int newsnum = data.getInt("newsnum");
                        final int newsnum1 = data.getInt("newsnum1");

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sums the three pairs of counts (app, adv, news). For example,
                                // 1+1+0+2+3+0 gives "8 个通知".
                                notice.setText(String.valueOf(appnum + appnum1 + advnum + advnum1 + newsnum + newsnum1) + " 个通知");
                            }
                        });
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, cacheTime);
    }

    @Override
    public void onClick(View v) {
        // This message is only sent by the work_row branch; the dialog callback builds its own.
        Message msg = new Message();
        switch (v.getId()) {
            case R.id.id_common_header_right_add:
                // Dialog positions map to actions by index: 0 sends handler what 7 with path
                // "/add", 1 opens GroupsActivity, and 2 sends an empty message with what 23.
                final String[] nameList = {"发起聊天", "群聊", "扫一扫"};
                final CustomListDialog dialog = new CustomListDialog(context, nameList);
                dialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        switch (position) {
                            case 0:
                                // 发起聊天
                                Message msg = new Message();
                                msg.obj = "/add";
                                msg.what = 7;
                                handler.sendMessage(msg);
                                break;
                            case 1:
                                // 群聊
                                Intent intent = new Intent();
                                intent.setClass(context,GroupsActivity.class);
                                context.startActivity(intent);
                                AnimationUtil.pushActivityAnimation((Activity)context);
                                break;
                            case 2:
                                // 扫一扫
                                handler.sendEmptyMessage(23);
                                break;
                        }
                        // The dialog is cancelled after every choice, including positions with no
                        // matching case.
                        dialog.cancel();
                    }
                });
                dialog.show();
                break;
            case R.id.work_row:
                // Uses the same what value 7 as the "/add" action, with "/news/Work" as the path
                // the handler receives in obj.
                msg.what = 7;
                msg.obj = "/news/Work";
                handler.sendMessage(msg);
                break;
        }
    }

    /**
     * Caches a row's subviews in the row's tag, so recycled rows skip findViewById. emConversation
     * is rewritten on every bind.
     */
    private static class ViewHolder {
        TextView name;
        TextView time;
        TextView content;
        TextView message_count_tip;
        ImageView header_image;
        EMConversation emConversation;
    }

    /**
     * Adapter over a mutable list it owns. Positions here count from 0 without the list header,
     * because ListView offsets for the header itself.
     */
    class MessageAdapter extends BaseAdapter {
        private Context mContext;
        List<EMConversation> mConversationList;

        public MessageAdapter(Context context, List<EMConversation> emConversationList) {
            mContext = context;
            mConversationList = emConversationList;
        }

        /**
         * Clears and refills the existing list instead of swapping references, so getCount and
         * getItem always read the list that was last filled. Callers must call
         * notifyDataSetChanged afterwards.
         */
        public void setAdapterData(List<EMConversation> conversationList) {
            mConversationList.clear();
            mConversationList.addAll(conversationList);
        }

        @Override
        public int
        getCount() {
            return mConversationList.size();
        }

        @Override
        public Object
        getItem(int position) {
            return mConversationList.get(position);
        }

        @Override
        public long
        getItemId(int position) {
            // Uses the position as the id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View
        getView(int position, View convertView, ViewGroup parent) {
            try {
                EMConversation em = mConversationList.get(position);
                ViewHolder holder;
                // A row is inflated only when no recycled view is passed in; otherwise the holder
                // comes from the tag set here.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_message_item, null);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.header_image = (ImageView) convertView.findViewById(R.id.header_image);
                    holder.content = (TextView) convertView.findViewById(R.id.content);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.message_count_tip = (TextView) convertView.findViewById(R.id.message_count_tip);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                int unreadCount = em.getUnreadMsgCount();
                LogUtil.d("未读消息数：" + unreadCount);
                // Badge rule: more than 99 shows "99+", 1 to 99 shows the number, and 0 or less
                // hides it. For example, 150 shows "99+", 5 shows "5", and 0 hides the badge.
                if (unreadCount > 99) {
                    holder.message_count_tip.setVisibility(View.VISIBLE);
                    holder.message_count_tip.setText("99+");
                } else if (unreadCount > 0) {
                    holder.message_count_tip.setVisibility(View.VISIBLE);
                    holder.message_count_tip.setText("" + unreadCount);
                } else {
                    holder.message_count_tip.setVisibility(View.GONE);
                }
                // The last message drives the preview text, the time and, for single chats, the
                // avatar lookup.
                EMMessage msg = em.getLastMessage();
                holder.emConversation = em;
                if (em.getIsGroup()) {
                    // 群消息
                    EMGroup group = EMGroupManager.getInstance().getGroup(em.getUserName());
                    holder.name.setText(group.getGroupName());
                    Picasso.with(context).load(R.drawable.group_icon).placeholder(R.drawable.group_icon).into(holder.header_image);
                } else {
                    // 普通消息
                    holder.name.setText(UserUtils.getUserInfo(em.getUserName()).getNick());
                    String avatar=UserUtils.getUserInfo(msg.getUserName()).getAvatar();
                    if(StringUtils.isEmpty(avatar)){
                        avatar="default_avatar";
                    }
                    LogUtil.d("avatar:"+avatar);
                    Picasso.with(context).load(avatar).placeholder(R.drawable.default_avatar).into(holder.header_image);
                }
                // 消息类型
                if (msg.getType() == EMMessage.Type.TXT) {
                    LogUtil.d("文本消息：" + ((TextMessageBody) msg.getBody()).getMessage());
                    TextMessageBody txtBody = (TextMessageBody) msg.getBody();
                    Spannable span = SmileUtils.getSmiledText(context, txtBody.getMessage());
                    // A text message carrying a "url" attribute is drawn blue and underlined, with
                    // " 点击查看" appended after the smiley-processed text. Otherwise the span is
                    // shown as is.
                    String url = msg.getStringAttribute("url", null);
                    if (url != null) {
                        holder.content.setTextColor(context.getResources().getColor(R.color.blue));
                        holder.content.setText(Html.fromHtml("<u>" + span + " 点击查看" + "</u>"), TextView.BufferType.SPANNABLE);
                    } else {
                        holder.content.setText(span, TextView.BufferType.SPANNABLE);
                    }
                } else if (msg.getType() == EMMessage.Type.IMAGE) {
                    ((ImageMessageBody) msg.getBody()).getFileName();
                    holder.content.setText("图片");
                } else if (msg.getType() == EMMessage.Type.LOCATION) {
                    LocationMessageBody lmb = (LocationMessageBody) msg.getBody();
                    holder.content.setText(lmb.getAddress());
                } else if (msg.getType() == EMMessage.Type.VOICE) {
                    holder.content.setText("语音");
                } else if (msg.getType() == EMMessage.Type.FILE) {
                    holder.content.setText("文件");
                } else if (msg.getType() == EMMessage.Type.CMD) {
                    holder.content.setText("CMD");
                } else {
                    holder.content.setText("");
                }

                // The time label is formatted by DateFormatUtil from the last message's timestamp.
                holder.time.setText(DateFormatUtil.getMessageTimeStr(msg.getMsgTime()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}
