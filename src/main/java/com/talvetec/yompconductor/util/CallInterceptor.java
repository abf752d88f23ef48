package com.talvetec.yompconductor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * Watches the phone state for calls from one number, the client's: when it rings, a toast says
 * that the client is calling.
 */
public class CallInterceptor extends BroadcastReceiver {

    private final String telephone;

    public CallInterceptor(String telephone) {
        this.telephone = telephone;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && telephone != null && telephone.equals(number)) {
            Toast.makeText(context, "Tu cliente está llamando", Toast.LENGTH_LONG).show();
        }
    }
}
