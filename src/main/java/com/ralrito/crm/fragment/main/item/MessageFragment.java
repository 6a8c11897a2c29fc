package com.ralrito.crm.fragment.main.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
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
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Route(path = "/ralrito/message")
public class MessageFragment extends BaseFragment implements View.OnClickListener {
    private PullToRefreshListView mPullListView;
    private ListView listView;
    private MessageAdapter messageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.layout_message, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                initData(Config.COMMON_NO_CACHE);// 下拉刷新
                setLastUpdateTime(); // 更新刷新时间
                mPullListView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getActivity().getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(0);
        CommonView.setHeaderTitle(getView(), "消息");
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_message_header, listView, false);
        listView.addHeaderView(header);
        CommonView.showHeaderButton(getView(), R.id.id_common_header_right_add); // 显示发起聊天按钮
        getView().findViewById(R.id.id_common_header_right_add).setOnClickListener(this);
        // 进入聊天页面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ChatActivity.activityInstance.finish();
                } catch (Exception e) {
                }

                EMConversation em = (EMConversation) parent.getItemAtPosition(position);
                // 点击列表头时没有会话
                if (em == null) {
                    return;
                }
                if (em.getUserName().equals("-2")) {
                    ARouterUtil.build("/eyaoren/message/information").withString("userId", em.getUserName()).navigation();
                } else {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // 进入群聊
                    if (em.getIsGroup()) {
                        intent.putExtra("chatType", 2);
                        intent.putExtra("groupId", em.getUserName());
                    } else {
                        intent.putExtra("chatType", 1);
                        intent.putExtra("userId", em.getUserName());
                        intent.putExtra("hx_n", UserUtils.getUserInfo(em.getUserName()).getNick());
                        intent.putExtra("EMPID", em.getUserName());
                    }
                    getActivity().startActivity(intent);
                    AnimationUtil.pushActivityAnimation(getActivity());
                }

            }

        });
        // 查看长按
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMConversation em = (EMConversation) parent.getItemAtPosition(position);
                    final String userName = em.getUserName();
                    final String[] nameList = {"删除"};
                    final CustomListDialog dialog = new CustomListDialog(getActivity(), nameList);
                    dialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    EMChatManager.getInstance().deleteConversation(userName);
                                    refreshMessages();
                                    break;
                                default:
                                    break;
                            }
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        // 群聊功能
        header.findViewById(R.id.groupchat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), GroupsActivity.class));
                AnimationUtil.pushActivityAnimation(getActivity());
            }
        });

        messageAdapter = new MessageAdapter(getActivity(), new ArrayList<EMConversation>());
        listView.setAdapter(messageAdapter);
        setLastUpdateTime();
    }


    /**
     * 设置刷新时间
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }

        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));

    }

    @Override
    public void onStart() {
        super.onStart();
        initData(Config.COMMON_CACHE_2M);
    }

    @Override
    public void onResume() {
        super.onResume();
        initData(Config.COMMON_CACHE_2M);
    }


    /**
     * 绑定数据
     */
    private void initData(Long cacheTime) {
        try {
            refreshMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void refreshMessages() {
        try {
            // The screen may be left while the groups are fetched: the thread keeps its activity and view.
            final Activity activity = getActivity();
            final View view = getView();
            new Thread() {
                public void run() {
                    try {
                        final List<EMGroup> groups = EMGroupManager.getInstance().getJoinedGroupsFromServer();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final List<EMConversation> deleteEMs = new ArrayList<>();
                                List<EMConversation> emConversationList = HxHelp.getMsgList(20);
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
                                for (EMConversation em : deleteEMs) {
                                    LogUtil.d("群不存在，删除id：" + em.getUserName());
                                    emConversationList.remove(em);
                                }
                                // 全部显示
                                messageAdapter.setAdapterData(emConversationList);
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception ex) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 全部显示
                                messageAdapter.setAdapterData(HxHelp.getMsgList(20));
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                        ex.printStackTrace();
                    } finally {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int count = HxHelp.getUnreadCount();
                                if (count > 999) {
                                    CommonView.setHeaderTitle(view, "消息(999+)");
                                } else if (count > 0) {
                                    CommonView.setHeaderTitle(view, "消息(" + count + ")");
                                } else {
                                    CommonView.setHeaderTitle(view, "消息");
                                }
                            }
                        });
                    }
                }
            }.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_common_header_right_add:  // 添加
                final String[] nameList = new String[]{"发起聊天", "群聊", "扫一扫"};
                final CustomListDialog dialog = new CustomListDialog(getActivity(), nameList);
                dialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        switch (position) {
                            case 0:
                                ARouter.getInstance().build("/web/webView").withString("url", "/add").navigation();
                                break;
                            case 1: //群聊
                                ARouter.getInstance().build("/chat/groups").navigation();
                                break;
                            case 2:  //扫一扫
                                ARouter.getInstance().build("/ralrito/capture").navigation();
                                break;
                            default:
                                break;
                        }
                        dialog.cancel();
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }

    }

    private static class ViewHolder {
        TextView name;
        ImageView header_image;
        TextView content;
        TextView time;
        TextView message_count_tip;
        EMConversation emConversation;
    }


    class MessageAdapter extends BaseAdapter {

        private Context mContext;
        List<EMConversation> mConversationList;

        public MessageAdapter(Context context, List<EMConversation> emConversationList) {
            mContext = context;
            mConversationList = emConversationList;
        }

        public void setAdapterData(List<EMConversation> conversationList) {
            mConversationList.clear();//清除原来数据
            mConversationList.addAll(conversationList);
        }

        @Override
        public int getCount() {
            return mConversationList.size();
        }

        @Override
        public Object getItem(int position) {
            return mConversationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                final EMConversation em = mConversationList.get(position);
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

                // 未读消息数
                int unreadCount = em.getUnreadMsgCount();
                LogUtil.d("未读消息数：" + unreadCount);
                if (unreadCount > 99) {
                    holder.message_count_tip.setVisibility(View.VISIBLE);
                    holder.message_count_tip.setText(99 + "+");
                } else if (unreadCount > 0) {
                    holder.message_count_tip.setVisibility(View.VISIBLE);
                    holder.message_count_tip.setText(unreadCount + "");
                } else {
                    holder.message_count_tip.setVisibility(View.GONE);
                }

                EMMessage msg = em.getLastMessage();
                holder.emConversation = em;
                if (em.getIsGroup()) {
                    // 如果是群聊，显示群聊名称
                    EMGroup group = EMGroupManager.getInstance().getGroup(em.getUserName());
                    holder.name.setText(group.getGroupName());
                    Picasso.with(getActivity()).load(R.drawable.group_icon).placeholder(R.drawable.group_icon).into(holder.header_image);
                } else if ("-2".equals(em.getUserName())) {
                    holder.name.setText("官方动态");
                    Picasso.with(getActivity()).load(R.drawable.launcher1).placeholder(R.drawable.default_avatar).into(holder.header_image);
                } else {
                    holder.name.setText(UserUtils.getUserInfo(em.getUserName()).getNick());
                    String avatar = UserUtils.getUserInfo(msg.getUserName()).getAvatar();
                    if (StringUtils.isEmpty(avatar)) {
                        avatar = "default_avatar";
                    }
                    LogUtil.d("avatar:" + avatar);
                    Picasso.with(getActivity()).load(avatar).placeholder(R.drawable.default_avatar).into(holder.header_image);
                }
                // 最后一条消息的内容
                if (msg.getType() == EMMessage.Type.TXT) {
                    LogUtil.d("文本消息：" + ((TextMessageBody) msg.getBody()).getMessage());
                    TextMessageBody txtBody = (TextMessageBody) msg.getBody();
                    Spannable span = SmileUtils.getSmiledText(getActivity(), txtBody.getMessage());

                    String url = msg.getStringAttribute("url", null);
                    if (url != null) {
                        if ("-2".equals(em.getUserName())) {
                            holder.content.setText(txtBody.getMessage());
                        } else {
                            holder.content.setTextColor(getActivity().getResources().getColor(R.color.blue));
                            holder.content.setText(Html.fromHtml("<u>" + span + " 点击查看</u>"), TextView.BufferType.SPANNABLE);
                        }
                    } else {
                        // 设置内容
                        holder.content.setText(span, TextView.BufferType.SPANNABLE);
                    }
                } else if (msg.getType() == EMMessage.Type.IMAGE) {
                    ImageMessageBody imgBody = (ImageMessageBody) msg.getBody();
                    imgBody.getFileName();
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
                holder.time.setText(DateFormatUtil.getMessageTimeStr(msg.getMsgTime()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }


    }

}
