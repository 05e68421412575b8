/*
 * Runs started services under Robolectric the way the platform would, for tests that need their
 * whole effect. start() records an intent and then calls run(), which loops until a full pass
 * finds nothing left. Each pass delivers recorded intents, idles the main looper and every live,
 * unpaused worker looper, and waits for counted AsyncTask work to finish. It then destroys
 * services that stopped themselves. Services are kept one per class in a shared map, and one
 * startId counter is shared across all of them.
 */
package com.valviren.achaseptriasamyheartoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test-side host that plays Android's part for started services, which Robolectric only records:
 * it delivers each recorded intent to its service (one instance per class, created on first use and
 * destroyed once it stops itself), and runs the main looper, the services' worker loopers and
 * AsyncTask work until nothing is left.
 */
final class ServiceHost {
    private final Application application;
    /**
     * Insertion order keeps the creation and destruction order the same from run to run.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * A single thread runs AsyncTask bodies one at a time, in submission order, off the main
     * thread.
     */
    private final ExecutorService asyncPool = Executors.newSingleThreadExecutor();
    private final AtomicInteger pendingAsyncTasks = new AtomicInteger();
    /**
     * Incremented before each delivery, so the first start gets id 1 and ids rise across all
     * services.
     */
    private int startId;

    ServiceHost(Application application) {
        this.application = application;
        // AsyncTask work still runs off the main thread; counting it tells when it is done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counting before submission means run() can never see zero while a task is queued but
            // not yet started.
            pendingAsyncTasks.incrementAndGet();
            asyncPool.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingAsyncTasks.decrementAndGet();
                }
            });
        });
    }

    /** The running instance of a service class, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs only onCreate; intents arrive later through deliver().
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        // The cast holds because each controller is stored under the class it was built from.
        return (T) controller.get();
    }

    /** Hands every recorded startService/startForegroundService intent to its service. */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        // getNextStartedService removes each intent from the record, so none is delivered twice.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /** Starts a service with the intent, then runs everything to its end. */
    void start(Intent intent) {
        application.startService(intent);
        run();
    }

    /** Delivers, runs and destroys self-stopped services until nothing is left to do. */
    void run() {
        // Starting true forces at least one full pass even when nothing looks pending.
        boolean busy = true;
        while (busy) {
            busy = deliver();
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Skips the main looper, already idled above, along with dead threads and paused
                // loopers, which a test may hold on purpose.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && !shadowOf(looper).isPaused()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitting) {
                        // The looper of a destroyed service.
                    }
                }
            }
            // Results of finished tasks are posted to the main looper, so the idle check at the
            // end of the pass picks them up.
            while (pendingAsyncTasks.get() > 0) {
                Thread.yield();
            }
            // Iterating over a copy of the keys lets services be removed without a
            // ConcurrentModificationException.
            for (Class<?> serviceClass : services.keySet().toArray(new Class<?>[0])) {
                if (shadowOf(services.get(serviceClass).get()).isStoppedBySelf()) {
                    services.remove(serviceClass).destroy();
                    // onDestroy may post or start more work, so one more pass runs.
                    busy = true;
                }
            }
            // A pending main-looper message or a newly recorded start keeps the loop going.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle()
                    || shadowOf(application).peekNextStartedService() != null;
        }
    }

    /** Destroys every running service, as Android does when it stops them. */
    void destroyAll() {
        // Each destroy runs onDestroy; run() afterwards drains any work those calls left behind.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        run();
    }
}
