// Plain stand-in for the Tencent IM v4 SDK group manager: groups, members and messages of a
// small in-memory IM service in this process; not the vendor's code.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TIMGroupManager {
    private static final TIMGroupManager INSTANCE = new TIMGroupManager();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private int seq;

    private static class Group {
        final String name;
        final Set<String> members = new LinkedHashSet<>();
        final List<TIMMessage> messages = new ArrayList<>();

        Group(String name) {
            this.name = name;
        }
    }

    public static class CreateGroupParam {
        final String groupType;
        final String groupName;
        List<TIMGroupMemberInfo> members = new ArrayList<>();

        public CreateGroupParam(String groupType, String groupName) {
            this.groupType = groupType;
            this.groupName = groupName;
        }

        public void setMembers(List<TIMGroupMemberInfo> members) {
            this.members = members;
        }
    }

    public static TIMGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ids are built locally from the group type and a counter, and the creator and listed members
     * join at once; the real SDK gets the id from the IM server.
     */
    public synchronized void createGroup(CreateGroupParam param, TIMValueCallBack<String> cb) {
        String user = TIMManager.getInstance().getLoginUser();
        String id = null;
        if (user != null) {
            id = param.groupType + "-" + (++seq);
            Group g = new Group(param.groupName);
            g.members.add(user);
            for (TIMGroupMemberInfo m : param.members) {
                g.members.add(m.getUser());
            }
            groups.put(id, g);
        }
        TIMManager.answer(cb, user == null ? 2 : 0, id);
    }

    public synchronized void getGroupList(TIMValueCallBack<List<TIMGroupBaseInfo>> cb) {
        String user = TIMManager.getInstance().getLoginUser();
        List<TIMGroupBaseInfo> list = new ArrayList<>();
        for (String id : groupsOf(user)) {
            list.add(new TIMGroupBaseInfo(id, groups.get(id).name));
        }
        TIMManager.answer(cb, user == null ? 2 : 0, list);
    }

    public synchronized void applyJoinGroup(String groupId, String reason, TIMCallBack cb) {
        String user = TIMManager.getInstance().getLoginUser();
        Group g = groups.get(groupId);
        int code = user == null ? 2 : g == null ? 3 : 0;
        if (code == 0) {
            g.members.add(user);
        }
        TIMManager.answer(cb, code);
    }

    /**
     * Stub-only way to read a group's stored messages, as a copy; an unknown id gives an empty
     * list.
     */
    public synchronized List<TIMMessage> getMessages(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? new ArrayList<TIMMessage>() : new ArrayList<>(g.messages);
    }

    synchronized int send(String groupId, TIMMessage msg) {
        String user = TIMManager.getInstance().getLoginUser();
        Group g = groups.get(groupId);
        int code = g == null ? 3 : user == null ? 2 : g.members.contains(user) ? 0 : 4;
        if (code == 0) {
            msg.sender = user;
            g.messages.add(msg);
        }
        return code;
    }

    synchronized String nameOf(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? "" : g.name;
    }

    synchronized List<String> groupsOf(String user) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Group> e : groups.entrySet()) {
            if (user != null && e.getValue().members.contains(user)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }
}
