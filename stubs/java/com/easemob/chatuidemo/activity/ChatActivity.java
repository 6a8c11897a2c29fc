// Stand-in for the easemob demo's chat screen: the conversation's messages and a text box to send one.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.R;

import java.util.ArrayList;

/** Extras: chatType 1 with userId and hx_n (the name shown), or chatType 2 with groupId. */
public class ChatActivity extends Activity implements EMEventListener {
    public static Activity activityInstance;

    private EMConversation conversation;
    private ArrayAdapter<String> adapter;
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_chat);
        activityInstance = this;

        TextView title = (TextView) findViewById(R.id.em_chat_title);
        if (getIntent().getIntExtra("chatType", 1) == 2) {
            String groupId = getIntent().getStringExtra("groupId");
            conversation = EMChatManager.getInstance().getConversation(groupId, true);
            EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
            title.setText(group != null ? group.getGroupName() : groupId);
        } else {
            conversation = EMChatManager.getInstance().getConversation(getIntent().getStringExtra("userId"), false);
            title.setText(getIntent().getStringExtra("hx_n"));
        }

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.em_chat_list)).setAdapter(adapter);
        text = (EditText) findViewById(R.id.em_chat_text);
        findViewById(R.id.em_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        refresh();
    }

    private void send() {
        String content = text.getText().toString();
        if (content.length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(content));
        message.setTo(conversation.getUserName());
        if (conversation.isGroup()) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        EMChatManager.getInstance().sendMessage(message);
        text.setText("");
        refresh();
    }

    /** Shows every message of the conversation as "sender: content" and marks them read. */
    private void refresh() {
        adapter.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            String sender = message.getDirect() == EMMessage.Direct.SEND ? "我" : UserUtils.getUserInfo(message.getFrom()).getNick();
            // Only text messages are made here (sent from this screen or imported by the IM stand-in).
            adapter.add(sender + ": " + ((TextMessageBody) message.getBody()).getMessage());
        }
        conversation.markAllMessagesAsRead();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onStop();
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        EMMessage message = (EMMessage) event.getData();
        String id = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
        if (conversation.getUserName().equals(id)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityInstance == this) {
            activityInstance = null;
        }
    }
}
