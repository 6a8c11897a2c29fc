// Stand-in for the easemob demo's forward screen: pick a contact, the message "forward_msg_id" is sent to them.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageActivity extends Activity {
    private List<User> users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_forward_message);
        users = (List<User>) UserUtils.findContactsByPage(1, Integer.MAX_VALUE, "").get("list");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        for (User user : users) {
            adapter.add(user.getNick());
        }
        ListView list = (ListView) findViewById(R.id.em_forward_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                forward(users.get(position));
            }
        });
    }

    private void forward(User user) {
        EMMessage forwardMsg = EMChatManager.getInstance().getMessage(getIntent().getStringExtra("forward_msg_id"));
        if (forwardMsg != null) {
            EMMessage message = EMMessage.createSendMessage(forwardMsg.getType());
            message.addBody(forwardMsg.getBody());
            message.setTo(user.getUsername());
            EMChatManager.getInstance().sendMessage(message);
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("chatType", 1);
        intent.putExtra("userId", user.getUsername());
        intent.putExtra("hx_n", user.getNick());
        startActivity(intent);
        finish();
    }
}
