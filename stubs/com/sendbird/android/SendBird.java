// Stand-in for SendBird's Android SDK (not served here): the calls the app makes, answered by the
// in-process stand-in service (SendBirdService). Callbacks arrive later on the main looper.
package com.sendbird.android;

import android.content.Context;

import java.util.List;

public class SendBird {
    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    public enum PushTokenRegistrationStatus { SUCCESS, PENDING, ERROR }

    public interface RegisterPushTokenWithStatusHandler {
        void onRegistered(PushTokenRegistrationStatus status, SendBirdException e);
    }

    public static abstract class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
        }
    }

    private static String appId;

    /** Starts the SDK afresh, as in a new process: not connected, no channel handlers. */
    public static void init(String applicationId, Context context) {
        // The context is ignored in this stub; SendBird itself needs it to initialize the SDK.
        appId = applicationId;
        SendBirdService.handlers.clear();
        SendBirdService.current = null;
    }

    public static User getCurrentUser() {
        return SendBirdService.current;
    }

    public static void connect(String userId, final ConnectHandler handler) {
        final SendBirdException e = appId == null ? new SendBirdException("SendBird is not initialized")
                : SendBirdService.connect(userId);
        final User user = e == null ? SendBirdService.current : null;
        SendBirdService.later(() -> handler.onConnected(user, e));
    }

    public static void updateCurrentUserInfo(String nickname, String profileUrl, final UserInfoUpdateHandler handler) {
        final SendBirdException e = SendBirdService.updateCurrentUser(nickname, profileUrl);
        SendBirdService.later(() -> handler.onUpdated(e));
    }

    public static void registerPushTokenForCurrentUser(String token, final RegisterPushTokenWithStatusHandler handler) {
        final SendBirdException e = SendBirdService.registerPushToken(token);
        // Never PENDING here: without a connection this stub reports ERROR with an exception,
        // whereas SendBird reports PENDING.
        SendBirdService.later(() -> handler.onRegistered(e == null ? PushTokenRegistrationStatus.SUCCESS
                : PushTokenRegistrationStatus.ERROR, e));
    }

    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        SendBirdService.handlers.put(identifier, handler);
    }

    public static void removeChannelHandler(String identifier) {
        SendBirdService.handlers.remove(identifier);
    }

    public static UserListQuery createUserListQuery() {
        return new UserListQuery();
    }
}
