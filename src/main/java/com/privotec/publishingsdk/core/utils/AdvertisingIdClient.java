/*
 * Reads the advertising id and its limit-ad-tracking flag straight over Binder from the Play
 * services advertising-id service, without the Play services client library. getAdvertisingIdInfo
 * answers from the process-wide cache or starts a background thread. That thread runs fetchAdInfo,
 * which binds, waits for the connection, asks two questions through transact and unbinds. It then
 * caches a successful answer and calls the delegate.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the Google advertising id from Google Play services' advertising-id service, once a
 * process.
 */
public class AdvertisingIdClient {
    public static final String TAG = AdvertisingIdClient.class.getSimpleName();
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    public static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    public static final int TRANSACTION_GET_ID = 1;
    public static final int TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = 2;
    public static final long SERVICE_WAIT_SECONDS = 10;
    /**
     * Guarded by the class lock and set only on success, so after a failure the next call fetches
     * again.
     */
    private static AdInfo sAdInfo;

    public static final class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(final String id, final boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    /**
     * Returns the info already fetched in this process. Otherwise returns null and calls the
     * delegate once with the fetched info, or with null when Play services is missing or fails:
     * at once when it is not installed, else from a background thread.
     */
    public static AdInfo getAdvertisingIdInfo(final Context context, final AdvertisingIdUpdateDelegate delegate) {
        // Only the cache check holds the lock; the slow work below runs outside it.
        synchronized (AdvertisingIdClient.class) {
            if (sAdInfo != null) {
                return sAdInfo;
            }
        }
        try {
            // Checking the package first lets a missing Play services be reported on the caller's
            // thread without binding.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Google Play services is not installed - no advertising id.");
            delegate.updateAdvertisingId(null);
            return null;
        }
        // The thread keeps the application context, which outlives the Activity that may have been
        // passed in.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AdInfo adInfo = fetchAdInfo(appContext);
                synchronized (AdvertisingIdClient.class) {
                    if (adInfo != null) {
                        sAdInfo = adInfo;
                    }
                }
                // The delegate runs on the background thread, also when the fetch failed and
                // adInfo is null.
                delegate.updateAdvertisingId(adInfo);
            }
        }).start();
        return null;
    }

    private static AdInfo fetchAdInfo(final Context context) {
        // Capacity one: the connection callback offers the binder without blocking, and the fetch
        // thread takes it.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        };
        final Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(PLAY_SERVICES_PACKAGE);
        try {
            // A false return means nothing was bound, so this path returns before the finally that
            // unbinds.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Could not bind to the advertising id service.");
                return null;
            }
        } catch (final SecurityException e) {
            Log.e(TAG, "Could not bind to the advertising id service - " + e.getMessage());
            return null;
        }
        try {
            // Android delivers onServiceConnected on the main thread, so this wait only works off
            // it; it lasts up to SERVICE_WAIT_SECONDS, 10 s.
            final IBinder binder = binders.poll(SERVICE_WAIT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                Log.e(TAG, "The advertising id service did not connect in time.");
                return null;
            }
            final String id = transact(binder, TRANSACTION_GET_ID).readString();
            // Any nonzero int counts as true, so a reply of 1 means tracking is limited.
            final boolean limitAdTracking = transact(binder, TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED).readInt() != 0;
            return new AdInfo(id, limitAdTracking);
        } catch (final InterruptedException | RemoteException | RuntimeException e) {
            Log.e(TAG, "Failed to get the advertising id - " + e.getMessage());
            return null;
        } finally {
            // Runs on every path after a successful bind, including the timeout.
            context.unbindService(connection);
        }
    }

    /**
     * Returns the reply, read past its exception header; the caller reads the answer from it.
     */
    private static Parcel transact(final IBinder binder, final int code) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            // The service checks this token against its interface name before answering.
            data.writeInterfaceToken(SERVICE_INTERFACE);
            if (code == TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED) {
                // Only the limit-ad-tracking question carries an int argument, 1, after the token.
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Throws if the service wrote an exception; otherwise it moves the read position past
            // the header to the answer.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
