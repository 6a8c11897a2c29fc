// Stand-in for the easemob IM SDK 2.x chat manager: login state, conversations and event listeners, in memory.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static EMChatManager instance = new EMChatManager();

    private String currentUser;
    /**
     * Conversations are kept only in memory in this stub, so they are gone when the process ends,
     * whereas the SDK also keeps them in a local database.
     */
    private Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private Map<EMEventListener, List<EMNotifierEvent.Event>> listeners = new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>();

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * Any non-empty name and password log in here, at once and on the calling thread; the SDK
     * checks them with the easemob server and calls back later from another thread.
     */
    public void login(String userName, String password, EMCallBack callback) {
        if (userName == null || userName.length() == 0 || password == null || password.length() == 0) {
            callback.onError(-1, "user name or password is empty");
            return;
        }
        currentUser = userName;
        callback.onSuccess();
    }

    public void logout() {
        currentUser = null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /** The conversation with a user or group, created when it does not exist yet. */
    public EMConversation getConversation(String id) {
        return getConversation(id, EMGroupManager.getInstance().getGroup(id) != null);
    }

    public synchronized EMConversation getConversation(String id, boolean isGroup) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id, isGroup);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(conversations);
    }

    public synchronized boolean deleteConversation(String id) {
        return conversations.remove(id) != null;
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations.values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Stores a message sent by the current user in the conversation with its receiver. */
    public void sendMessage(EMMessage message) {
        // Nothing is sent anywhere in this stub; the SDK delivers the message through its server.
        message.setFrom(currentUser);
        message.setUnread(false);
        getConversation(message.getTo(), message.getChatType() != EMMessage.ChatType.Chat).addMessage(message);
    }

    /**
     * Stores a received message in its conversation (a group message under its group, a one-to-one
     * message under its sender) and tells the listeners of EventNewMessage.
     */
    public void importMessage(EMMessage message, boolean addUnreadCount) {
        message.setUnread(addUnreadCount);
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            getConversation(message.getUserName(), false).addMessage(message);
        } else {
            getConversation(message.getTo(), true).addMessage(message);
        }
        EMNotifierEvent event = new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message);
        for (EMEventListener listener : listenersOf(EMNotifierEvent.Event.EventNewMessage)) {
            listener.onEvent(event);
        }
    }

    public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        listeners.put(listener, Arrays.asList(events));
    }

    public synchronized void unregisterEventListener(EMEventListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<EMEventListener> listenersOf(EMNotifierEvent.Event event) {
        List<EMEventListener> result = new ArrayList<EMEventListener>();
        for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry : listeners.entrySet()) {
            if (entry.getValue().contains(event)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
