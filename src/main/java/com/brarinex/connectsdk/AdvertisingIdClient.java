/*
 * Binds the advertising-id service in the com.google.android.gms package and waits up to ten
 * seconds for the binder that the connection queues. It then makes two raw binder transactions.
 * Code 1 returns a reply holding the id string. Code 2 carries an extra int 1, and its reply holds
 * an int that is read as the limit flag. getAdvertisingIdInfo drives this sequence and unbinds in
 * its finally block once the bind has succeeded. call builds each request parcel and hands the
 * reply back for the caller to read and recycle.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id and the limit-ad-tracking flag from Play services' advertising-id
 * service, bound through a BinderServiceConnection. Throws when the service can't be bound or
 * answers nothing.
 */
final class AdvertisingIdClient {

    /**
     * Written as the interface token at the head of each request parcel that call builds.
     */
    private static final String INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        BinderServiceConnection connection = new BinderServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return means no connection was made, so there is nothing to unbind; that is why
        // the throw comes before the try.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising id service not available");
        }
        try {
            // poll gives null when ten seconds pass with no binder, and the check below turns that
            // into an IOException; the finally block still unbinds.
            IBinder binder = (IBinder) connection.binderQueue.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Advertising id service did not answer");
            }
            Parcel idReply = call(binder, 1, false);
            String id = idReply.readString();
            idReply.recycle();
            Parcel limitReply = call(binder, 2, true);
            // Any nonzero int counts as limited.
            boolean limited = limitReply.readInt() != 0;
            limitReply.recycle();
            return new AdInfo(id, limited);
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Only the request parcel is recycled here; the reply is returned still open. readException
     * rethrows an exception that the remote side wrote into the reply.
     */
    private static Parcel call(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE);
            if (withFlag) data.writeInt(1);
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
