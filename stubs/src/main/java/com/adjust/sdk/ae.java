// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain instance: its activity handler (a_2) once started, and a referrer (a_3) received
// before the start with its click time (a), which the start hands to the config.
package com.adjust.sdk;

public final class ae {

    public a a_2;
    public String a_3;
    public long a;

    public boolean a() {
        return a_2 != null;
    }
}
