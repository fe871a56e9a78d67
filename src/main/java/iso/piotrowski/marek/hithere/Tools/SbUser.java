/*
 * Plain holder for a chat user's id, nickname and profile picture URL, plus three string constants
 * named after those fields. The no-argument constructor gives a fresh random UUID string as id and
 * empty nick and URL.
 */
package iso.piotrowski.marek.hithere.Tools;

import java.util.UUID;

public class SbUser {
    public static final String USER_ID = "USER_ID";
    public static final String USER_NICK = "USER_NICK";
    public static final String USER_PROFILE_URL = "USER_PROFILE_URL";
    
    private String userId, nick, profilUrl;

    public SbUser() {
        UUID uuid = UUID.randomUUID();
        userId = uuid.toString();
        nick = "";
        profilUrl = "";
    }

    public SbUser(String userId, String nick, String profilUrl) {
        this.userId = userId;
        this.nick = nick;
        this.profilUrl = profilUrl;
    }

    /**
     * String conversion, for example in concatenation or a list display, yields just the nickname.
     */
    public String toString()
    {
        return nick;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getProfilUrl() {
        return profilUrl;
    }

    public void setProfilUrl(String profilUrl) {
        this.profilUrl = profilUrl;
    }
}
