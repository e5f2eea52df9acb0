package com.ixlalor.antikucing;

import android.os.Binder;

/**
 * Hands the bound client the service itself
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	/**
	 * A direct reference, usable only by clients in the same process.
	 */
	public T getService() {
		return service;
	}
}
