// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain runnable that pauses the activity handler it was given.
package com.adjust.sdk;

public final class p implements Runnable {

    private final a handler;

    public p(a handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.b();
    }
}
