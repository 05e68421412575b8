/*
 * Generic Binder that holds a reference to a local service, so a bound client can reach it with
 * getService(), as AudioCacheServiceTest does after casting what onBind returns.
 */
package com.valviren.achaseptriasamyheartoffline;

import android.os.Binder;

/**
 * Binder handed to bound clients of a local service, through which they reach the service.
 * @param <T> the service's type
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * @param service the service this binder hands out
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * @return the service
     */
    public T getService() {
        return service;
    }
}
