// Stand-in for SendBird's Android SDK (not served here): a message stored by the stand-in service.
package com.sendbird.android;

public class BaseMessage {
    private final long createdAt;
    private final BaseChannel.ChannelType channelType;

    BaseMessage(BaseChannel channel) {
        this.createdAt = SendBirdService.nextTime();
        this.channelType = channel.getType();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isOpenChannel() {
        return channelType == BaseChannel.ChannelType.OPEN;
    }

    public boolean isGroupChannel() {
        return channelType == BaseChannel.ChannelType.GROUP;
    }
}
