/*
 * Moves work onto the server's main thread: calls already on that thread run at once, others are
 * queued and run by a drain task handed to the Bukkit scheduler. The lock and isRunning flag keep
 * at most one drain task scheduled, and each drain run stops after its time budget and schedules
 * itself again for the next tick.
 */
package de.ralvoria.bedwars;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;

/**
 * Runs tasks on the main thread. Queued tasks are drained in batches, limited by a time budget per tick.
 */
public class Scheduler {

    /**
     * Time a single drain run may spend before it hands the rest of the queue to the next tick.
     */
    private static final long timeBudgetMillis = 40L;
    private static final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
    private static final Object lock = new Object();

    /**
     * True while a drain task is scheduled or running; read and written only under lock.
     */
    private static boolean isRunning = false;

    private Scheduler() {}

    /**
     * Off the main thread, tasks are dropped without running while MBedwars reports its state as
     * not taskable.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        } else if (!MBedwars.getState().isTaskable())
            return;

        enqueue(runnable);
    }

    @SneakyThrows
    public static void runOnMainThreadAndWait(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        } else if (!MBedwars.getState().isTaskable())
            return;

        // The finally block counts down even if the task throws, so the caller blocked on the
        // latch is released.
        final CountDownLatch latch = new CountDownLatch(1);

        enqueue(() -> {
            try {
                runnable.run();
            } finally {
                latch.countDown();
            }
        });

        latch.await();
    }

    public static <T> Consumer<T> wrapOnMainThread(Consumer<T> consumer) {
        return value -> runOnMainThread(() -> consumer.accept(value));
    }

    private static void enqueue(Runnable runnable) {
        synchronized (lock) {
            taskQueue.add(runnable);
            scheduleDrain();
        }
    }

    private static void scheduleDrain() {
        synchronized (lock) {
            if (isRunning)
                return;

            isRunning = true;
        }

        final Runnable drainTask = () -> {
            final long start = System.currentTimeMillis();

            int queueSize = taskQueue.size();
            Runnable task;

            while ((task = taskQueue.poll()) != null) {
                try {
                    task.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // queueSize starts as a snapshot of the queue length and keeps going negative
                // after it, so once the snapshot is used up the queue is checked after every task;
                // clearing isRunning under the lock enqueue also takes means a task added later
                // schedules a new drain.
                if (--queueSize <= 0) {
                    synchronized (lock) {
                        // No new tasks queued? Then stop.
                        if (taskQueue.isEmpty()) {
                            isRunning = false;
                            return;
                        }
                        // else continue with the new tasks
                    }
                }

                // Time budget check
                if ((System.currentTimeMillis() - start) >= timeBudgetMillis) {
                    // Reschedule rest next tick
                    synchronized (lock) {
                        isRunning = false;
                        scheduleDrain(); // schedule continuation on main thread next tick
                    }
                    return;
                }
            }
        };

        // run on next tick (not the current one)
        if (Bukkit.isPrimaryThread())
            Bukkit.getScheduler().runTaskLater(MBedwars.instance, drainTask, 1L);
        else
            Bukkit.getScheduler().runTask(MBedwars.instance, drainTask);
    }

}
