/*
 * Passes a bound service's binder to a waiting thread: onServiceConnected puts it on a one-slot
 * blocking queue, and another thread takes it from there. Disconnection does nothing.
 */
package com.brarinex.connectsdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

final class BinderServiceConnection implements ServiceConnection {
    boolean connected = false;
    /**
     * With capacity 1, a second put blocks until the first binder has been taken.
     */
    final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);

    /**
     * Made by AdvertisingIdClient for each bind.
     */
    BinderServiceConnection() { }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            this.binderQueue.put(iBinder);
        } catch (InterruptedException e) { }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) { }
}
