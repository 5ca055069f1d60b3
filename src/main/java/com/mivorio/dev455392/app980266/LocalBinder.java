package com.mivorio.dev455392.app980266;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service used in this process; it holds the service weakly so it does not keep it
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // get() gives null once the service is collected, so check before use.
        this.serviceRef = new WeakReference<T>(service);
    }
}
