// Stand-in for SendBird's Android SDK (not served here): the latest messages of a channel.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviousMessageListQuery {
    public interface MessageListQueryResult {
        void onResult(List<BaseMessage> list, SendBirdException e);
    }

    private final BaseChannel channel;

    PreviousMessageListQuery(BaseChannel channel) {
        this.channel = channel;
    }

    /** The latest limit messages, newest first when reverse is true. */
    public void load(int limit, boolean reverse, final MessageListQueryResult handler) {
        final List<BaseMessage> list;
        synchronized (SendBirdService.class) {
            List<BaseMessage> all = channel.messages;
            list = new ArrayList<>(all.subList(Math.max(0, all.size() - limit), all.size()));
        }
        if (reverse) Collections.reverse(list);
        SendBirdService.later(() -> handler.onResult(list, SendBirdService.connectedOrError()));
    }
}
