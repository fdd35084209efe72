/*
 * Runs tasks one at a time on a single low-priority daemon ManagedThread, which run creates and
 * stop discards; runAsync computes a value there and hands it to the main thread.
 */
package de.ralvoria.bedwars;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class BackgroundExecutor {

	private ExecutorService executor;

	public void run(){
		if(executor != null)
			return;

		executor = Executors.newSingleThreadExecutor(runnable -> {
			final ManagedThread thread = new ManagedThread(ManagedThread.ThreadKind.SPONTANEOUS_PROCESSOR, runnable);
			thread.setPriority(Thread.MIN_PRIORITY + 1);
			thread.setDaemon(true);
			return thread;
		});
	}

	public void stop(){
		if(executor == null) return;

		try {
			executor.awaitTermination(1, TimeUnit.SECONDS);
			executor.shutdownNow();
		}catch(InterruptedException ignored){
		}finally{
			executor = null;
		}
	}

	public void execute(Runnable task){
		// Before run or after stop, the task is silently dropped and never runs.
		if(executor == null) return;

		executor.execute(task);
	}

	public <T> void runAsync(Supplier<T> supplier, Consumer<T> consumer){
		execute(() -> {
			try{
				final AtomicReference<T> value = new AtomicReference<>();

				try{
					value.set(supplier.get());
				}finally{
					// This is in finally so the consumer is still called, with null, when the
					// supplier throws; that exception is then printed by the catch below.
					MainThread.runSync(() -> consumer.accept(value.get()));
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		});
	}

}
