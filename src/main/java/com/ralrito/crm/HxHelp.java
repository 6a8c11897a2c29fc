/*
 * Static wrappers over the chat SDK's EMChatManager singleton. startHx logs in with the chat
 * account and password of AppContext's current user and only logs the outcome; exit logs out.
 * getUnreadCount adds up the unread counts of all conversations. getMsgList keeps the
 * conversations that have any message, sorts them so the newest last message comes first, and cuts
 * the list to size.
 */
package com.ralrito.crm;

import android.app.Activity;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 环信（IM）帮助类：登录、退出、未读数和会话列表
 */
public class HxHelp {

    /**
     * 用当前用户的环信账号登录
     */
    public static void startHx(Activity activity) {
        // Needs a logged-in user. The login runs asynchronously, and its result arrives only in
        // the callback.
        User user = AppContext.getInstance().getCurrentUser();
        EMChatManager.getInstance().login(user.getHxUser(), user.getHxpasswd(), new EMCallBack() {
            @Override
            public void onSuccess() {
                LogUtil.d("登录环信成功");
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.e("登录环信失败：" + code + " " + message);
            }
        });
    }

    public static void exit() {
        EMChatManager.getInstance().logout();
    }

    /**
     * 所有会话的未读消息数
     */
    public static int getUnreadCount() {
        int count = 0;
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /**
     * 有消息的会话，最新的在前，最多size个
     */
    public static List<EMConversation> getMsgList(int size) {
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            if (conversation.getAllMsgCount() > 0) {
                list.add(conversation);
            }
        }
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation c1, EMConversation c2) {
                // The arguments are reversed so that larger times come first. Example:
                // last-message times 300, 100 and 200 sort as 300, 200, 100.
                return Long.compare(c2.getLastMessage().getMsgTime(), c1.getLastMessage().getMsgTime());
            }
        });
        // The sublist is copied so the result does not stay tied to the full list. A size of 0
        // gives an empty list, and a size at or above the count returns the whole sorted list.
        return list.size() > size ? new ArrayList<EMConversation>(list.subList(0, size)) : list;
    }
}
