// Stand-in for SendBird's Android SDK (not served here): a group channel, its members and their unread counts.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupChannel extends BaseChannel {
    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    final List<User> members;
    final String coverUrl;
    final Map<String, Integer> unread = new HashMap<>();
    BaseMessage lastMessage;

    GroupChannel(String url, String name, String coverUrl, List<User> members) {
        super(url, name);
        this.coverUrl = coverUrl;
        this.members = members;
    }

    @Override
    ChannelType getType() {
        return ChannelType.GROUP;
    }

    @Override
    boolean hears(User user) {
        for (User member : members) {
            if (member.getUserId().equals(user.getUserId())) return true;
        }
        return false;
    }

    /** A new list on every call. */
    public List<User> getMembers() {
        return new ArrayList<>(members);
    }

    public int getMemberCount() {
        return members.size();
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getUnreadMessageCount() {
        User current = SendBird.getCurrentUser();
        return current == null ? 0 : unreadCount(current.getUserId());
    }

    int unreadCount(String userId) {
        Integer count = unread.get(userId);
        return count == null ? 0 : count;
    }

    public BaseMessage getLastMessage() {
        return lastMessage;
    }

    public void markAsRead() {
        User current = SendBird.getCurrentUser();
        if (current != null) unread.put(current.getUserId(), 0);
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    /**
     * distinct and data are ignored here, so each call makes a new channel; in SendBird a distinct
     * call with the same members returns the existing channel.
     */
    public static void createChannelWithUserIds(List<String> userIds, boolean distinct, String name, String coverUrl,
                                                String data, final GroupChannelCreateHandler handler) {
        GroupChannel channel = null;
        SendBirdException e = null;
        try {
            channel = SendBirdService.createGroupChannel(userIds, name, coverUrl);
        } catch (SendBirdException error) {
            e = error;
        }
        final GroupChannel created = channel;
        final SendBirdException error = e;
        SendBirdService.later(() -> handler.onResult(created, error));
    }
}
