// Stand-in for the easemob IM SDK 2.x group manager: the joined groups are kept in memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EMGroupManager {
    private static EMGroupManager instance = new EMGroupManager();

    private Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    /** Creates a group the current user has joined; members are not kept by this stand-in. */
    public synchronized EMGroup createPrivateGroup(String groupName, String desc, String[] members, boolean allowInvite) {
        EMGroup group = new EMGroup(UUID.randomUUID().toString(), groupName);
        groups.put(group.getGroupId(), group);
        return group;
    }

    /**
     * This reads memory only, while the SDK's call asks the server and blocks.
     */
    public synchronized List<EMGroup> getJoinedGroupsFromServer() {
        return new ArrayList<EMGroup>(groups.values());
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups.values());
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }
}
