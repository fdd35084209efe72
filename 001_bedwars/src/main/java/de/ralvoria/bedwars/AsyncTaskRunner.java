/*
 * Runs background work on one low-priority daemon thread and returns results to the main thread.
 * run must come first: before it and after stop, execute and runAsync drop tasks silently, and a
 * second run keeps the existing executor. runAsync computes a value on the worker and hands it to
 * a consumer scheduled on the main thread.
 */
package de.ralvoria.bedwars;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class AsyncTaskRunner {

    private ExecutorService executor;

    public void run() {
        if (executor != null)
            return;

        executor = Executors.newSingleThreadExecutor(runnable -> {
            final ManagedThread t = new ManagedThread(ManagedThread.ThreadKind.SPONTANEOUS_PROCESSOR, runnable);

            t.setPriority(Thread.MIN_PRIORITY + 1);
            t.setDaemon(true);

            return t;
        });
    }

    public void stop() {
        if (executor == null)
            return;

        try {
            executor.awaitTermination(1L, TimeUnit.SECONDS);
            executor.shutdownNow();
        } catch (final InterruptedException ignored) {
        } finally {
            executor = null;
        }
    }

    public void execute(final Runnable runnable) {
        if (executor == null)
            return;

        executor.execute(runnable);
    }

    public <T> void runAsync(final Supplier<T> supplier, final Consumer<T> consumer) {
        execute(() -> {
            try {
                final AtomicReference<T> ref = new AtomicReference<>();

                try {
                    ref.set(supplier.get());
                } finally {
                    // In finally, so the consumer runs even when the supplier throws; it then
                    // receives null, and the supplier's exception is printed.
                    Scheduler.runOnMainThread(() -> consumer.accept(ref.get()));
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        });
    }
}
