// Stand-in for SendBird's Android SDK (not served here): lists every user, in the order they joined.
package com.sendbird.android;

import java.util.List;

public class UserListQuery {
    public interface UserListQueryResultHandler {
        void onResult(List<User> list, SendBirdException e);
    }

    UserListQuery() {
    }

    public void next(final UserListQueryResultHandler handler) {
        final List<User> list = SendBirdService.users();
        SendBirdService.later(() -> handler.onResult(list, SendBirdService.connectedOrError()));
    }
}
