package com.qualadex.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qualadex.android.Debug;

/**
 * Hands the content sync adapter to the sync framework (intent action android.content.SyncAdapter,
 * meta-data @xml/syncadapter).
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();

    /** One adapter for the process. */
    static SyncContentAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();

        // The lock and null check keep one shared adapter per process, even if the service is
        // created again.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncContentAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has already set the adapter, since it runs before onBind.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
