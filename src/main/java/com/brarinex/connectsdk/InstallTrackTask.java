/*
 * After 10 seconds, reports app_install only if no referrer has been stored by then.
 * ConnectTracker.onReceive reports the install itself when a referrer arrives.
 */
package com.brarinex.connectsdk;

final class InstallTrackTask implements Runnable {

    @Override
    public final void run() {
        long delayForRefferer = 10000;
        try {
            Thread.sleep(delayForRefferer); // Delay for reffer check
        } catch (Exception ex) {
        }

        if (ConnectTracker.getReferrer() == null) {
            ConnectTracker.trackEvent("app_install");
        }
    }
}
