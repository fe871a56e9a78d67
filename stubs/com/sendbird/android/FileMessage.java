// Stand-in for SendBird's Android SDK (not served here): a file message; the app only reads its sender.
package com.sendbird.android;

public class FileMessage extends BaseMessage {
    private final User sender;

    FileMessage(BaseChannel channel, User sender) {
        super(channel);
        this.sender = sender;
    }

    public User getSender() {
        return sender;
    }
}
