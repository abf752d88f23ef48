/*
 * After 2 seconds, reports that the app was opened from a push by sending app_push_open with
 * message_id as its single parameter, through ConnectTracker.trackEventWithParameters. The ID
 * comes from the launch intent extras that ConnectTrackerNotification sets.
 */
package com.brarinex.connectsdk;

import android.util.Pair;

final class PushOpenTask implements Runnable {

    private String messageId;

    public PushOpenTask(String message_id) {
        messageId = message_id;
    }

    @Override
    public final void run() {
        long delay = 2000;
        try {
            Thread.sleep(delay);
        } catch (Exception ex) { }
        Pair<String, String> param = new Pair<>("message_id", this.messageId);
        ConnectTracker.trackEventWithParameters("app_push_open", "", param);
    }
}
