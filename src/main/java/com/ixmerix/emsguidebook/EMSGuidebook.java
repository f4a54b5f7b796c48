package com.ixmerix.emsguidebook;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * The application. It listens for connectivity changes from its start and hands them to the
 * listener set by a running download.
 */
public class EMSGuidebook extends Application {

    private static EMSGuidebook mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Registered here, since a receiver declared in the manifest gets no CONNECTIVITY_ACTION
        // at the target SDK.
        registerReceiver(new ConnectionReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized EMSGuidebook getInstance() {
        return mInstance;
    }

    public void setConnectionListener(ConnectionReceiver.ConnectionReceiverListener listener) {
        ConnectionReceiver.connectionReceiverListener = listener;
    }
}
