package com.miletia.elksounds.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android that Robolectric leaves out: it runs each service that the app starts
 * by an intent (one instance per service, as Android keeps it), waits for IntentService workers and
 * AsyncTasks, and delivers the main looper's posts, until nothing is left.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds AsyncTask work until run() drains it on the test thread.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Starts a service as a caller does, runs the app until it is idle and returns the service. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        app.startService(intent);
        run();
        // The intent must name its component, because services are kept by class name.
        return (T) services.get(intent.getComponent().getClassName()).get();
    }

    /** Destroys a running service, as Android does when it stops one. */
    void destroy(Service service) {
        // Only a service started through this host can be destroyed here; the next start of its
        // class builds a new instance.
        services.remove(service.getClass().getName()).destroy();
    }

    /**
     * Repeats until one whole pass finds no started intent, no worker message, no background task
     * and no main-looper post, since each of these can create work for the others.
     */
    void run() {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(serviceClass(name), intent).create();
                    services.put(name, service);
                }
                // Start ids rise across all services, beginning at 1.
                service.withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            for (ServiceController<? extends Service> service : services.values()) {
                if (service.get() instanceof IntentService) {
                    // Reads IntentService's private worker looper by its field name.
                    Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
                    busy |= idle(shadowOf(worker));
                }
            }
            busy |= background.runAll() > 0;
            busy |= idle(shadowOf(Looper.getMainLooper()));
        }
    }

    /** Records every local broadcast with one of the actions, as a receiver of the app's would. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with a category the filter lacks does not match, so the default category is
        // allowed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Filled only when the main looper runs, that is, during run().
        return received;
    }

    /**
     * Returns whether the looper had anything to run.
     */
    private static boolean idle(ShadowLooper looper) {
        if (looper.isIdle()) {
            return false;
        }
        looper.idle();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
