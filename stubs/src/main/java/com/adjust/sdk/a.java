// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain activity handler: made from a config; its state (a_9.c is "paused") is changed
// by runnables posted to its handler (a_8), on the main thread here.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;

public final class a {

    public static final class State {
        public boolean c;
    }

    public final State a_9 = new State();
    public final Handler a_8 = new Handler(Looper.getMainLooper());
    final z config;

    private a(z config) {
        this.config = config;
    }

    public static a a(z config) {
        ac.a_3().d("Adjust started for " + config.b + " in " + config.d);
        return new a(config);
    }

    void b() {
        a_9.c = true;
        ac.a_3().d("Adjust paused");
    }
}
