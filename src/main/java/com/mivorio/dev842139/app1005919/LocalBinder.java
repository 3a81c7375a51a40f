/*
 * Holds the service weakly, so a client must expect serviceReference.get() to return null once the
 * service is collected.
 */
package com.mivorio.dev842139.app1005919;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, within this process.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
