/*
 * Reports an app_open event through ConnectTracker.trackEvent after a 2 second wait.
 */
package com.brarinex.connectsdk;

final class OpenTrackTask implements Runnable {

    @Override
    public final void run() {
        long delay = 2000;
        try {
            Thread.sleep(delay);
        } catch (Exception ex) {
        }
        ConnectTracker.trackEvent("app_open");
   }
}
