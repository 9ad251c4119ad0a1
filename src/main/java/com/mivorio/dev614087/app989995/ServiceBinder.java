/*
 * Holds the service through a WeakReference, so the binder does not keep it alive and
 * serviceRef.get() may return null.
 */
package com.mivorio.dev614087.app989995;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that the app's services hand out: the bound screen reads the service back from it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
