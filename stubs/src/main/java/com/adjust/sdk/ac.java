// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain logger, writing to the Android log.
package com.adjust.sdk;

import android.util.Log;

public final class ac {

    private static final ac logger = new ac();

    public static ac a_3() {
        return logger;
    }

    public void d(String message) {
        Log.d("Adjust", message);
    }

    public void e(String message) {
        Log.e("Adjust", message);
    }
}
