// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain facade: a() gives the one instance, a_2() resumes it.
package com.adjust.sdk;

public final class x {

    private static final ae instance = new ae();

    public static ae a() {
        return instance;
    }

    public static void a_2() {
        if (instance.a_2 != null) instance.a_2.a_9.c = false;
    }
}
