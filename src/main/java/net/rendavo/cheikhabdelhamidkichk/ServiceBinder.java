package net.rendavo.cheikhabdelhamidkichk;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. It holds the service through a weak reference, so
 * a client that keeps the binder does not keep a destroyed service alive; get() may return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // No strong reference is kept; something else must keep the service alive.
        serviceReference = new WeakReference<>(service);
    }
}
