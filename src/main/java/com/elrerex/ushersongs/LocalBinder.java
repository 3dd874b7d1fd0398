/*
 * getService returns the very object passed to the constructor, so an in-process client can call
 * it directly.
 */
package com.elrerex.ushersongs;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
