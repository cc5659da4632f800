package com.drasavio.mobile.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The small bit of concurrency the app needs.
 * <p>
 * Background work runs on a worker thread; anything that touches a
 * {@code View} is posted back to the main looper. One shared, cached thread pool
 * serves the background work.
 * </p>
 */
public final class Async {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Daemon threads, so a stray task can never hold the process alive.
    private static final ExecutorService IO = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "drasavio-io");
        thread.setDaemon(true);
        return thread;
    });

    private Async() {
    }

    /** Runs the task on the background pool. */
    public static void io(Runnable task) {
        // No ordering between tasks; the cached pool adds threads as needed.
        IO.execute(task);
    }

    /** Runs the task on the main (UI) thread, inline if already there. */
    public static void main(Runnable task) {
        // Already on the main thread: run now, so the task finishes before main() returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        MAIN.post(task);
    }

    /** Runs the task on the main thread after a delay. */
    public static void mainDelayed(Runnable task, long delayMillis) {
        // Always posted, even from the main thread; runs no sooner than delayMillis.
        MAIN.postDelayed(task, delayMillis);
    }

    /**
     * Runs work on the pool and hands the result (or the failure) back on the
     * main thread.
     */
    public static <T> void run(Work<T> work, Done<T> onDone, Done<Exception> onError) {
        // Either callback may be null. Only Exception is caught; an Error thrown by the work
        // reaches neither callback.
        IO.execute(() -> {
            try {
                T result = work.run();
                if (onDone != null) {
                    // Both outcomes go through main(), so callbacks always run on the UI thread.
                    main(() -> onDone.accept(result));
                }
            } catch (Exception e) {
                if (onError != null) {
                    main(() -> onError.accept(e));
                }
            }
        });
    }

    /** A unit of background work that produces a value (or throws). */
    public interface Work<T> {
        T run() throws Exception;
    }

    /** A completion callback, delivered on the main thread. */
    public interface Done<T> {
        void accept(T value);
    }

    /** Sleeps the current thread. */
    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
