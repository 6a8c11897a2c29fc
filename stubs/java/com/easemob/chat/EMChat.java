// Stand-in for the easemob IM SDK 2.x entry object: tells whether a user is logged in.
package com.easemob.chat;

public class EMChat {
    private static EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }
}
