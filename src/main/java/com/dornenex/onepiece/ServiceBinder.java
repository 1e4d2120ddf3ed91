package com.dornenex.onepiece;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> service;

	public ServiceBinder(T service) {

		this.service = new WeakReference<T>(service);
	}
}
