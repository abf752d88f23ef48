// Stand-in for the Adjust attribution SDK (an ad SDK, not served under the shrunk names that the
// tracking SDK calls): a plain install-referrer receiver: keeps the referrer and its time on the instance.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) return;
        ae instance = x.a();
        instance.a_3 = referrer;
        instance.a = System.currentTimeMillis();
    }
}
