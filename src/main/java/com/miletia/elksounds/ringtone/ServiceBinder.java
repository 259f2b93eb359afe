package com.miletia.elksounds.ringtone;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: a caller in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * Hands back the same object given to the constructor, never a copy.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	} // getService
}
