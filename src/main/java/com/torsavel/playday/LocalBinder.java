package com.torsavel.playday;

import android.os.Binder;

/**
 * Binder that hands a service to the clients of its own process.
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
