// Stand-in for SendBird's Android SDK (not served here): an open channel and its participants.
package com.sendbird.android;

import java.util.LinkedHashSet;
import java.util.Set;

public class OpenChannel extends BaseChannel {
    public interface OpenChannelEnterHandler {
        void onResult(SendBirdException e);
    }

    public interface OpenChannelExitHandler {
        void onResult(SendBirdException e);
    }

    final Set<String> participants = new LinkedHashSet<>();

    OpenChannel(String url, String name) {
        super(url, name);
    }

    @Override
    ChannelType getType() {
        return ChannelType.OPEN;
    }

    @Override
    boolean hears(User user) {
        return participants.contains(user.getUserId());
    }

    public int getParticipantCount() {
        return participants.size();
    }

    /**
     * Unlike SendBird's SDK, entering makes no server call: it only adds the connected user's id
     * to participants, then reports on the main looper.
     */
    public void enter(final OpenChannelEnterHandler handler) {
        final SendBirdException e = SendBirdService.participate(this, true);
        SendBirdService.later(() -> handler.onResult(e));
    }

    public void exit(final OpenChannelExitHandler handler) {
        final SendBirdException e = SendBirdService.participate(this, false);
        SendBirdService.later(() -> handler.onResult(e));
    }

    public static OpenChannelListQuery createOpenChannelListQuery() {
        return new OpenChannelListQuery();
    }
}
