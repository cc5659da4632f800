/*
 * One StandInServer is shared by every test in the JVM and started lazily on a free port. Each
 * call to server() re-points the app's server setting at it, so a test that moved the setting
 * restores it by calling server() again. until drives the Robolectric main looper and polls a
 * condition every 20 ms, failing after 15 seconds. started builds on until by taking started
 * activities off the application's queue one per poll until one matches.
 */
package com.drasavio.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.drasavio.mobile.core.Prefs;
import com.drasavio.stubs.StandInServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the shared stand-in server, and waiting on the main looper. */
public final class StandIn {

    private static StandInServer server;

    private StandIn() {
    }

    /** The shared stand-in on a free port, with the app's server setting pointed at it. */
    public static synchronized StandInServer server() throws IOException {
        // Port 0 lets the system choose a free port. The method is synchronized so two callers
        // cannot each start a server.
        if (server == null) server = new StandInServer().start(0);
        // Kept outside the null check so that every call puts the setting back, even when the
        // server already exists.
        Prefs.setServerUrl(server.url());
        return server;
    }

    /** The next activity of this class the app starts, passing over others (a permission request). */
    public static Intent started(Class<?> activity) {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        until(activity.getSimpleName(), () -> {
            // Each poll takes one intent off the queue, so non-matching activities are discarded
            // for good.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(activity.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds; fails after fifteen seconds. */
    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            // Idles before checking so that work posted to the main thread has run when the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that turns true just at
            // the deadline still passes.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
