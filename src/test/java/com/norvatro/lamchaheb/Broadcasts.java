/*
 * Lets tests wait on broadcasts sent from worker threads: listen registers a receiver that stores
 * every matching intent, and await polls that list while idling the main looper so that pending
 * deliveries run. startNext takes the oldest recorded service start and runs it, which is what
 * carries the app's multi-service flows forward.
 */
package com.norvatro.lamchaheb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Collects the app's broadcasts of the given actions, and runs the services the app starts as
 * Android would: Robolectric only records startService.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Kept in arrival order; tests clear it to ignore broadcasts from earlier steps.
     */
    final List<Intent> received = new ArrayList<Intent>();

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for(String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so the default category is added
        // to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
        RuntimeEnvironment.getApplication().registerReceiver(broadcasts, filter, Context.RECEIVER_NOT_EXPORTED);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.received.add(intent);
    }

    /** The first broadcast of this action, waiting for it while the workers run. */
    Intent await(String action) {
        // A one-element array is used because the lambda can only capture effectively final
        // locals.
        Intent[] found = new Intent[1];
        until(() -> {
            for(Intent intent : this.received) {
                // The null check keeps the earliest matching intent even though the loop keeps
                // scanning the rest of the list.
                if(found[0] == null && action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets the main looper deliver what the worker threads send, until done or ten seconds. */
    static void until(BooleanSupplier done) {
        // Deadline of 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        // Idling once before the first check delivers broadcasts that are already posted, so a
        // condition that is already met returns at once.
        shadowOf(Looper.getMainLooper()).idle();
        while(!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates and starts the next service that the app started, with its intent. */
    @SuppressWarnings("unchecked")
    static ServiceController<Service> startNext() throws ClassNotFoundException {
        // This removes the intent from Robolectric's recorded starts and returns null when none is
        // left, which then fails on getComponent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The class comes from the intent's component, so only explicit intents can be run this
        // way.
        Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
}
