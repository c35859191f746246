package com.elnovan.tokyo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services return from onBind. A bound client reads the service through
 * serviceReference; the reference is weak, so a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
