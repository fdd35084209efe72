/*
 * Runs tasks on the server's primary thread when the caller is on another thread. Queued tasks are
 * run in order by a single scheduled drain task. The drain spends at most about 40 ms per tick and
 * then reschedules itself for the next tick. A lock-guarded flag keeps at most one drain task
 * pending. The queue and that flag are the shared state for every caller.
 */
package de.ralvoria.bedwars;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class MainThread {

	private MainThread(){}

	/**
	 * Drain time allowed per scheduler run. It leaves part of the 50 ms tick for the rest of the
	 * server.
	 */
	private static final long TICK_BUDGET_MILLIS = 40L;

	private static final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
	private static final Object lock = new Object();
	/**
	 * True while a drain task is scheduled or running. It is only read or written under `lock`, so
	 * a task queued at the same moment the drain finishes is not left without a drain.
	 */
	private static boolean drainScheduled = false;

	/**
	 * On the primary thread the task runs at once. Elsewhere it is queued, or silently dropped
	 * when the plugin state is not taskable.
	 */
	public static void runSync(Runnable runnable){
		if (Bukkit.isPrimaryThread()){
			runnable.run();
			return;
		}

		if (!MBedwars.getState().isTaskable())
			return;

		enqueue(runnable);
	}

	/**
	 * Blocks the calling thread until the queued task has finished. The latch is counted down in
	 * `finally`, so a throwing task still releases the caller. If the state is not taskable, the
	 * method returns without running the task.
	 */
	public static void runSyncAndWait(Runnable runnable){
		if (Bukkit.isPrimaryThread()){
			runnable.run();
			return;
		}

		if (!MBedwars.getState().isTaskable())
			return;

		final CountDownLatch latch = new CountDownLatch(1);

		enqueue(() -> {
			try{
				runnable.run();
			}finally{
				latch.countDown();
			}
		});

		try{
			// If the wait is interrupted, the stack trace is printed and the method returns even
			// though the task may not have run yet.
			latch.await();
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	/**
	 * Each value passed to the returned consumer is handed to the original consumer through
	 * `runSync`, so it is delivered on the primary thread.
	 */
	public static <T> Consumer<T> wrapSync(Consumer<T> consumer){
		return obj -> runSync(() -> consumer.accept(obj));
	}

	private static void enqueue(Runnable runnable){
		// Adding and scheduling happen under the lock that the drain also takes before it clears
		// the flag. The nested `synchronized` in `scheduleDrain` re-enters the same monitor.
		synchronized (lock){
			queue.add(runnable);
			scheduleDrain();
		}
	}

	private static void scheduleDrain(){
		synchronized (lock){
			if (drainScheduled)
				return;

			drainScheduled = true;
		}

		// Example: with 3 queued tasks, `instructions` starts at 3. After the third task it
		// reaches 0, and the queue is checked under the lock. If a fourth task arrived meanwhile,
		// the loop keeps polling and checks again after each further task.
		Bukkit.getScheduler().runTask(MBedwars.instance, () -> {
			long tickStartMillis = System.currentTimeMillis();
			int instructions = queue.size();
			Runnable nextRunnable;

			while ((nextRunnable = queue.poll()) != null){
				try{
					nextRunnable.run();
				}catch(Throwable e){
					e.printStackTrace();
				}

				if (--instructions <= 0){
					synchronized (lock){
						if (queue.isEmpty()){
							drainScheduled = false;
							return;
						}
					}
				}

				// The flag is cleared and set again through `scheduleDrain`, so the tasks left
				// over go to a fresh task on the next tick.
				if ((System.currentTimeMillis() - tickStartMillis) >= TICK_BUDGET_MILLIS){
					// tick time is overdue
					// schedule the next run
					// basically: we're only consuming 40mills every bukkit tick (50mills)
					synchronized (lock){
						drainScheduled = false;

						scheduleDrain();
						return;
					}
				}
			}
		});
	}
}
