// Stand-in for SendBird's Android SDK (not served here): the error a call reports.
package com.sendbird.android;

public class SendBirdException extends Exception {
    public SendBirdException(String message) {
        super(message);
    }
}
