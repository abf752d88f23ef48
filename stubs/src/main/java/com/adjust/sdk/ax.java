// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain log level.
package com.adjust.sdk;

public enum ax {
    VERBOSE
}
