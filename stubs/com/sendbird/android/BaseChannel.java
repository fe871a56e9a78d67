// Stand-in for SendBird's Android SDK (not served here): what open and group channels share.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseChannel {
    public enum ChannelType { OPEN, GROUP }

    public interface SendUserMessageHandler {
        void onSent(UserMessage userMessage, SendBirdException e);
    }

    private final String url;
    private final String name;
    final List<BaseMessage> messages = new ArrayList<>();

    BaseChannel(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    abstract ChannelType getType();

    /** Whether the service hands this user's messages in this channel to the handlers. */
    abstract boolean hears(User user);

    public UserMessage sendUserMessage(String text, final SendUserMessageHandler handler) {
        final UserMessage message = SendBirdService.post(this, SendBird.getCurrentUser(), text);
        SendBirdService.later(() -> {
            // The handler always gets a null error in this stub, while SendBird passes an
            // exception when the send fails.
            if (handler != null) handler.onSent(message, null);
        });
        return message;
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BaseChannel && ((BaseChannel) other).url.equals(url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
