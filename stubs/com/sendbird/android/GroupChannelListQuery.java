// Stand-in for SendBird's Android SDK (not served here): lists the group channels of the connected user.
package com.sendbird.android;

import java.util.List;

public class GroupChannelListQuery {
    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> list, SendBirdException e);
    }

    private boolean includeEmpty = false;

    GroupChannelListQuery() {
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public void next(final GroupChannelListQueryResultHandler handler) {
        final List<GroupChannel> list = SendBirdService.myGroupChannels(includeEmpty);
        SendBirdService.later(() -> handler.onResult(list, SendBirdService.connectedOrError()));
    }
}
