/*
 * Holds the service object given at construction and returns that same object on every getService
 * call.
 */
package com.lanrovo.latifa.one;

import android.os.Binder;

/**
 * What a service's onBind returns: a client bound in this process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {

	private final T service ;

	public ServiceBinder(T service) {
		this.service = service ;
	}

	public T getService() {
		return service ;
	}

}
