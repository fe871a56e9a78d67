// Stand-in for SendBird's service (no outside server is reachable here): its state lives in memory
// in the app's process. The SDK stand-in classes call it; the start, tests and hand runs use its
// public calls to act as other users (add a user or an open channel, post, delete a group channel).
// standin.StandIn starts it.
package com.sendbird.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SendBirdService {
    private static boolean started;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Map<String, OpenChannel> openChannels = new LinkedHashMap<>();
    private static final Map<String, GroupChannel> groupChannels = new LinkedHashMap<>();
    static final Map<String, SendBird.ChannelHandler> handlers = new LinkedHashMap<>();
    static volatile User current;
    private static int channelCount;
    private static long lastTime;

    /** Empties the service and lets connections in. */
    public static synchronized void start() {
        users.clear();
        pushTokens.clear();
        openChannels.clear();
        groupChannels.clear();
        current = null;
        started = true;
    }

    /** From now on connecting fails, as with an unreachable server. */
    public static synchronized void stop() {
        started = false;
        current = null;
    }

    public static synchronized User addUser(String userId, String nickname, String profileUrl) {
        User user = new User(userId, nickname, profileUrl);
        users.put(userId, user);
        return user;
    }

    public static synchronized User getUser(String userId) {
        return users.get(userId);
    }

    public static synchronized String getPushToken(String userId) {
        return pushTokens.get(userId);
    }

    public static synchronized int getUnreadCount(String groupChannelUrl, String userId) {
        return groupChannels.get(groupChannelUrl).unreadCount(userId);
    }

    /** The user leaves the group channel, as that user's own app would. */
    public static synchronized void leave(GroupChannel channel, String userId) {
        channel.members.remove(users.get(userId));
    }

    public static synchronized OpenChannel addOpenChannel(String name) {
        OpenChannel channel = new OpenChannel("sendbird_open_channel_" + (++channelCount), name);
        openChannels.put(channel.getUrl(), channel);
        return channel;
    }

    public static synchronized BaseChannel getChannel(String url) {
        return openChannels.containsKey(url) ? openChannels.get(url) : groupChannels.get(url);
    }

    /** Stores a message from the given user; the connected user's handlers hear it when it is from someone else. */
    public static synchronized UserMessage post(final BaseChannel channel, User sender, String text) {
        final UserMessage message = new UserMessage(channel, sender, text);
        channel.messages.add(message);
        if (channel instanceof GroupChannel) {
            GroupChannel group = (GroupChannel) channel;
            group.lastMessage = message;
            for (User member : group.members) {
                if (!member.getUserId().equals(sender.getUserId())) {
                    group.unread.put(member.getUserId(), group.unreadCount(member.getUserId()) + 1);
                }
            }
        }
        if (current != null && !current.getUserId().equals(sender.getUserId())) {
            tellHandlers(channel, handler -> handler.onMessageReceived(channel, message));
        }
        return message;
    }

    /** Deletes a group channel and tells the connected user's handlers if it was a member; false when unknown. */
    public static synchronized boolean deleteGroupChannel(final String url) {
        GroupChannel channel = groupChannels.remove(url);
        if (channel == null) return false;
        tellHandlers(channel, handler -> handler.onChannelDeleted(url, BaseChannel.ChannelType.GROUP));
        return true;
    }

    /** Hands the event to the connected user's handlers later, when that user is in the channel. */
    private static void tellHandlers(BaseChannel channel, Consumer<SendBird.ChannelHandler> event) {
        User listener = current;
        if (listener != null && channel.hears(listener)) {
            later(() -> {
                for (SendBird.ChannelHandler handler : new ArrayList<>(handlers.values())) {
                    event.accept(handler);
                }
            });
        }
    }

    static synchronized GroupChannel createGroupChannel(List<String> userIds, String name, String coverUrl)
            throws SendBirdException {
        SendBirdException e = connectedOrError();
        if (e != null) throw e;
        List<User> members = new ArrayList<>();
        for (String userId : userIds) {
            User user = users.get(userId);
            if (user == null) throw new SendBirdException("User not found: " + userId);
            if (!members.contains(user)) members.add(user);
        }
        GroupChannel channel = new GroupChannel("sendbird_group_channel_" + (++channelCount), name, coverUrl, members);
        groupChannels.put(channel.getUrl(), channel);
        return channel;
    }

    static synchronized SendBirdException connect(String userId) {
        if (!started) return new SendBirdException("Connection failed: server unreachable");
        User user = users.get(userId);
        current = user != null ? user : addUser(userId, "", "");
        return null;
    }

    static synchronized SendBirdException connectedOrError() {
        return started && current != null ? null : new SendBirdException("Connection must be made");
    }

    static synchronized SendBirdException updateCurrentUser(String nickname, String profileUrl) {
        SendBirdException e = connectedOrError();
        if (e == null) {
            current.nickname = nickname;
            current.profileUrl = profileUrl;
        }
        return e;
    }

    static synchronized SendBirdException registerPushToken(String token) {
        SendBirdException e = connectedOrError();
        if (e == null) pushTokens.put(current.getUserId(), token);
        return e;
    }

    static synchronized SendBirdException participate(OpenChannel channel, boolean enter) {
        SendBirdException e = connectedOrError();
        if (e == null && enter) channel.participants.add(current.getUserId());
        if (e == null && !enter) channel.participants.remove(current.getUserId());
        return e;
    }

    static synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    static synchronized List<OpenChannel> openChannels() {
        return new ArrayList<>(openChannels.values());
    }

    static synchronized List<GroupChannel> myGroupChannels(boolean includeEmpty) {
        List<GroupChannel> list = new ArrayList<>();
        for (GroupChannel channel : groupChannels.values()) {
            if (current != null && channel.hears(current) && (includeEmpty || channel.lastMessage != null)) {
                list.add(channel);
            }
        }
        return list;
    }

    /** Creation times grow by at least a millisecond per message, so the order is always known. */
    static synchronized long nextTime() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
