// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain config: app token, environment, referrer (f), click time (a) and log level (a_12).
package com.adjust.sdk;

import android.content.Context;

public final class z {

    final Context c;
    final String b;
    final String d;
    public String f;
    public long a;
    public ax a_12;

    public z(Context context, String appToken, String environment) {
        this.c = context;
        this.b = appToken;
        this.d = environment;
    }
}
