// Stand-in for SendBird's Android SDK (not served here): lists every open channel.
package com.sendbird.android;

import java.util.List;

public class OpenChannelListQuery {
    public interface OpenChannelListQueryResultHandler {
        void onResult(List<OpenChannel> list, SendBirdException e);
    }

    OpenChannelListQuery() {
    }

    public void next(final OpenChannelListQueryResultHandler handler) {
        final List<OpenChannel> list = SendBirdService.openChannels();
        SendBirdService.later(() -> handler.onResult(list, SendBirdService.connectedOrError()));
    }
}
