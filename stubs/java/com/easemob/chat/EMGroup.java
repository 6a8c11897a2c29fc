// Stand-in for the easemob IM SDK 2.x group.
package com.easemob.chat;

public class EMGroup {
    private String groupId;
    private String groupName;

    public EMGroup(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
