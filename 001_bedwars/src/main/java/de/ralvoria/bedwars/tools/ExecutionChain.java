package de.ralvoria.bedwars.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs a list of steps one after the other, each either on the server's main thread (sync) or on
 * a worker thread (async), optionally after a delay in ticks. A step ends when its code returns
 * (then, thenThrowing), or when it calls the continue-callback that it is given (thenLoose,
 * thenConsumer). The first step that throws or reports an exception stops the chain and hands the
 * exception to the {@link #error(Consumer)} handler.
 * <p>
 * Steps are added while building; {@link #run()} starts the chain. New chains start in sync mode.
 */
public class ExecutionChain {

	private enum Mode { SYNC, ASYNC }

	/**
	 * One step: its code receives a callback to continue and a callback to fail.
	 */
	private static class Step {
		final Mode mode;
		final long delay;
		/**
		 * Gets the callbacks to continue and to fail. Whichever is called first ends the step;
		 * later calls are ignored.
		 */
		final BiConsumer<Runnable, Consumer<Exception>> action;

		Step(Mode mode, long delay, BiConsumer<Runnable, Consumer<Exception>> action) {
			this.mode = mode;
			this.delay = delay;
			this.action = action;
		}
	}

	private final Plugin plugin;
	private final List<Step> steps = new ArrayList<>();
	private Mode mode = Mode.SYNC;
	/**
	 * Without error(), a failure is only printed.
	 */
	private Consumer<Exception> errorHandler = Exception::printStackTrace;

	/**
	 * Volatile because steps and callbacks read these flags from worker threads without taking the
	 * lock.
	 */
	private volatile boolean started = false;
	private volatile boolean running = false;
	private volatile boolean cancelled = false;
	/**
	 * Set only while running and guarded by the lock; finish or fail take it out and run it once.
	 */
	private Runnable cancelCallback = null;

	private ExecutionChain(Plugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Starts building a chain whose tasks are scheduled for the given plugin.
	 */
	public static ExecutionChain init(Plugin plugin) {
		Validate.notNull(plugin, "plugin");

		return new ExecutionChain(plugin);
	}

	/**
	 * Sets what happens with the exception that stops the chain. Without it, the exception is
	 * printed.
	 */
	public ExecutionChain error(Consumer<Exception> handler) {
		Validate.notNull(handler, "handler");

		this.errorHandler = handler;
		return this;
	}

	/**
	 * The following steps run on the main thread.
	 */
	public ExecutionChain sync() {
		this.mode = Mode.SYNC;
		return this;
	}

	/**
	 * The following steps run on a worker thread.
	 */
	public ExecutionChain async() {
		this.mode = Mode.ASYNC;
		return this;
	}

	/**
	 * Waits the given number of ticks; the following steps run on the main thread.
	 */
	public ExecutionChain syncLater(long ticks) {
		this.mode = Mode.SYNC;
		// The wait is a step of its own in the new mode; its delay is the whole work, and it then
		// continues at once.
		return addStep(ticks, (next, fail) -> next.run());
	}

	/**
	 * Waits the given number of ticks; the following steps run on a worker thread.
	 */
	public ExecutionChain asyncLater(long ticks) {
		this.mode = Mode.ASYNC;
		return addStep(ticks, (next, fail) -> next.run());
	}

	/**
	 * Adds a step that ends when the runnable returns. A runtime exception stops the chain.
	 */
	public ExecutionChain then(Runnable runnable) {
		Validate.notNull(runnable, "runnable");

		// A runtime exception from the runnable reaches the catch in runStep and goes to fail, so
		// next isn't called.
		return addStep(0, (next, fail) -> {
			runnable.run();
			next.run();
		});
	}

	/**
	 * Adds a step whose code may throw any exception; an exception stops the chain.
	 */
	public ExecutionChain thenThrowing(ThrowingRunnable runnable) {
		Validate.notNull(runnable, "runnable");

		return addStep(0, (next, fail) -> {
			try {
				runnable.run();
			} catch (Exception e) {
				fail.accept(e);
				return;
			}

			next.run();
		});
	}

	/**
	 * Adds a step that ends when its code calls the runnable it is given (then the chain goes on)
	 * or the consumer (then the chain stops with that exception). Either may be called later and
	 * from any thread; only the first call counts.
	 */
	public ExecutionChain thenLoose(BiConsumer<Runnable, Consumer<Exception>> action) {
		Validate.notNull(action, "action");

		return addStep(0, action);
	}

	/**
	 * Adds a step in two parts: the starter is given a consumer and hands it a value whenever the
	 * value is ready (later and from any thread is fine); then the handler runs with that value,
	 * in this step's mode. An exception of the handler stops the chain.
	 */
	public <T> ExecutionChain thenConsumer(Consumer<Consumer<T>> starter, ThrowingConsumer<T> handler) {
		Validate.notNull(starter, "starter");
		Validate.notNull(handler, "handler");

		// Captured while building, because by the time the value arrives the builder's mode may
		// have changed.
		final Mode stepMode = this.mode;

		return addStep(0, (next, fail) -> {
			final AtomicBoolean delivered = new AtomicBoolean(false);

			starter.accept(value -> {
				// Only the first delivery counts; later values are dropped without running the
				// handler.
				if (!delivered.compareAndSet(false, true))
					return;

				final Runnable handle = () -> {
					try {
						handler.accept(value);
					} catch (Exception e) {
						fail.accept(e);
						return;
					}

					next.run();
				};

				try {
					// Delay 0 in sync mode runs the handler inline when the value arrives on the
					// main thread, and otherwise on the next tick.
					schedule(stepMode, 0, handle);
				} catch (Exception e) {
					fail.accept(e);
				}
			});
		});
	}

	/**
	 * Starts the chain. A chain runs once; further calls do nothing.
	 */
	public void run() {
		// The lock makes sure that two concurrent calls can't both start the chain. The first step
		// runs outside it, so step code never holds this monitor.
		synchronized (this) {
			if (this.started)
				return;

			this.started = true;
			this.running = true;
		}

		runStep(0);
	}

	/**
	 * Whether the chain has been started and has neither finished, failed nor been cancelled.
	 */
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Stops the chain: no step after the current one runs. The callback runs on the main thread
	 * once the current step has ended, or at once when the chain isn't running.
	 */
	public void cancel(Runnable callback) {
		final boolean runNow;

		synchronized (this) {
			this.cancelled = true;
			// Not running means not yet started or already ended. Either way the callback runs
			// now, and a later run() ends at once because cancelled is set.
			runNow = !this.running;

			if (!runNow)
				this.cancelCallback = callback;
		}

		if (runNow && callback != null)
			runOnMainThread(callback);
	}

	private ExecutionChain addStep(long delay, BiConsumer<Runnable, Consumer<Exception>> action) {
		this.steps.add(new Step(this.mode, delay, action));
		return this;
	}

	private void runStep(int index) {
		// Checked again here because next may be called long after the cancel.
		if (this.cancelled) {
			finish();
			return;
		}

		if (index >= this.steps.size()) {
			finish();
			return;
		}

		final Step step = this.steps.get(index);
		final AtomicBoolean ended = new AtomicBoolean(false);
		// Only the first of next and fail counts. A step that calls next and then throws still
		// counts as having succeeded.
		final Runnable next = () -> {
			if (ended.compareAndSet(false, true))
				runStep(index + 1);
		};
		final Consumer<Exception> fail = e -> {
			if (ended.compareAndSet(false, true))
				fail(e);
		};

		try {
			schedule(step.mode, step.delay, () -> {
				// Checked again when the task starts, since a delay may have passed since
				// scheduling. The ended flag stops a late next or fail from acting after this.
				if (this.cancelled) {
					if (ended.compareAndSet(false, true))
						finish();
					return;
				}

				try {
					step.action.accept(next, fail);
				} catch (Exception e) {
					fail.accept(e);
				}
			});
		} catch (Exception e) {
			// e.g. the plugin has been disabled and may not schedule anymore
			fail.accept(e);
		}
	}

	private void schedule(Mode mode, long delay, Runnable task) {
		if (mode == Mode.SYNC) {
			// A delayed sync task always goes through the scheduler. Without a delay, code on the
			// main thread runs inline, nesting one more runStep on the stack per step.
			if (delay > 0)
				Bukkit.getScheduler().runTaskLater(this.plugin, task, delay);
			else if (Bukkit.isPrimaryThread())
				task.run();
			else
				Bukkit.getScheduler().runTask(this.plugin, task);
		} else {
			if (delay > 0)
				Bukkit.getScheduler().runTaskLaterAsynchronously(this.plugin, task, delay);
			else
				Bukkit.getScheduler().runTaskAsynchronously(this.plugin, task);
		}
	}

	private void fail(Exception e) {
		final Runnable callback;

		synchronized (this) {
			// Cleared before the handler runs, so the handler already sees isRunning() false.
			this.running = false;
			callback = this.cancelCallback;
			this.cancelCallback = null;
		}

		try {
			this.errorHandler.accept(e);
		} finally {
			if (callback != null)
				runOnMainThread(callback);
		}
	}

	private void finish() {
		final Runnable callback;

		synchronized (this) {
			this.running = false;
			callback = this.cancelCallback;
			this.cancelCallback = null;
		}

		if (callback != null)
			runOnMainThread(callback);
	}

	private void runOnMainThread(Runnable runnable) {
		// Inline on the main thread, otherwise on the next tick.
		if (Bukkit.isPrimaryThread())
			runnable.run();
		else
			Bukkit.getScheduler().runTask(this.plugin, runnable);
	}
}
