// Stand-in for SendBird's Android SDK (not served here): a text message and its sender.
package com.sendbird.android;

public class UserMessage extends BaseMessage {
    private final User sender;
    private final String message;

    UserMessage(BaseChannel channel, User sender, String message) {
        super(channel);
        this.sender = sender;
        this.message = message;
    }

    public User getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }
}
