// Stand-in for SendBird's Android SDK (not served here): a user of the stand-in service.
package com.sendbird.android;

public class User {
    private final String userId;
    String nickname;
    String profileUrl;

    User(String userId, String nickname, String profileUrl) {
        this.userId = userId;
        this.nickname = nickname;
        this.profileUrl = profileUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }
}
