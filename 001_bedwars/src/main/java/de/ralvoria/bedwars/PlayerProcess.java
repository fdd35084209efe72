/*
 * Runs a migration on a separate managed thread and delivers the result to registered callbacks on
 * the main thread. run must be called on the main thread. It records the start time, adds the
 * process to ConfigUtil.MIGRATION_PROCESSES, and starts a worker that calls the subclass's
 * execute. startTime also serves as the running marker. cancel and fail set it to -1 and send
 * onFail themselves, so a worker that then finds -1 skips its own callbacks. create picks the
 * concrete process for an Origin.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.tools.Validate;

import java.time.Duration;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public abstract class PlayerProcess implements MigrationProcess {

  /**
   * Set on the first run and never cleared in this class, so a second call to run on the same
   * instance returns false.
   */
  private boolean running = false;
  /**
   * -1 means not running, and isRunning reads only this field.
   */
  private long startTime = -1L;
  private Logger logger;
  private Thread thread;
  /**
   * A concurrent queue, so callbacks can be added from any thread while the main thread iterates
   * over them.
   */
  private final Queue<Callback> callbacks = new ConcurrentLinkedQueue<>();

  public PlayerProcess() {}

  /**
   * Called on the worker thread. Subclasses can call fail to end with an error, and then no
   * success callbacks are sent.
   */
  public abstract void execute();

  @Override
  public boolean run() {
    if (this.running)
      return false;

    Validate.isTrue(Bukkit.isPrimaryThread(), "Must be run on the main thread");

    // setup
    this.running = true;
    this.startTime = System.currentTimeMillis();
    this.logger = de.ralvoria.bedwars.Logger.getLogger("Migration-" + getOrigin().name().toLowerCase());
    ConfigUtil.MIGRATION_PROCESSES.add(this);

    // start migration thread
    this.thread = new ManagedThread(ManagedThread.ThreadKind.MIGRATION, "Origin: " + getOrigin().name(), () -> {
      try {
        execute();

        if (this.startTime == -1L) // check if was cancelled by checking for a fail
          return;

        // Elapsed time since run. A start at 10000 ms and a finish at 12500 ms give a Duration of
        // 2.5 s.
        final Duration duration = Duration.ofMillis(System.currentTimeMillis() - this.startTime);

        // everything fine
        Scheduler.runOnMainThread(() -> {
          for (final Callback callback : this.callbacks) {
            try {
              callback.onSuccess(duration);
            } catch (final Throwable t) {
              t.printStackTrace();
            }
          }
        });
      } catch (final Throwable t) {
        if (t instanceof InterruptedException) // ignore this exception
          return;

        t.printStackTrace();

        if (this.startTime == -1L) // check if was cancelled by checking for a fail
          return;

        final Duration duration = Duration.ofMillis(System.currentTimeMillis() - this.startTime);

        // failed
        Scheduler.runOnMainThread(() -> {
          for (final Callback callback : this.callbacks) {
            try {
              callback.onFail(duration, "An error has occurred: " + t.getClass().getName() + " (" + t.getMessage() + ")");
            } catch (final Throwable t1) {
              t1.printStackTrace();
            }
          }
        });
      } finally {
        // Runs on every path, including the early returns, so the process is always removed from
        // the shared list when the worker ends.
        this.thread = null;
        this.startTime = -1L;
        ConfigUtil.MIGRATION_PROCESSES.remove(this);
      }
    });
    // The worker runs just above minimum priority, so the migration competes less with other
    // threads.
    this.thread.setPriority(ManagedThread.MIN_PRIORITY + 1);
    this.thread.start();

    return true;
  }

  @Override
  public boolean cancel() {
    if (!isRunning())
      return false;

    // kill the thread
    try {
      // Interrupting only sets the flag. The worker stops early only if execute checks it or
      // blocks interruptibly, and the resulting InterruptedException is then swallowed.
      this.thread.interrupt();
    } catch (final Exception e) {
      // ignore exception
    }

    // callback
    final Duration duration = Duration.ofMillis(System.currentTimeMillis() - this.startTime);
    // Reset before the callbacks are queued. isRunning turns false at once, and a worker that
    // finishes later sees -1 and sends no second outcome.
    this.startTime = -1L;

    Scheduler.runOnMainThread(() -> {
      for (final Callback callback : this.callbacks) {
        try {
          callback.onFail(duration, "It got cancelled");
        } catch (final Throwable t1) {
          t1.printStackTrace();
        }
      }
    });

    return true;
  }

  @Override
  public boolean isRunning() {
    return this.startTime != -1L;
  }

  @Override
  public void addCallback(final Callback callback) {
    this.callbacks.add(callback);
  }

  @Override
  public boolean removeCallback(final Callback callback) {
    return this.callbacks.remove(callback);
  }

  @Override
  public Collection<Callback> getCallbacks() {
    return this.callbacks;
  }

  /**
   * Returns silently when the process is not running, so a fail after cancel or after an earlier
   * fail sends no further onFail.
   */
  protected void fail(final String errorMessage) {
    if (!isRunning())
      return;

    getLogger().warning("Failed. " + errorMessage);

    // callback
    final Duration duration = Duration.ofMillis(System.currentTimeMillis() - this.startTime);
    this.startTime = -1L;

    Scheduler.runOnMainThread(() -> {
      for (final Callback callback : this.callbacks) {
        try {
          callback.onFail(duration, errorMessage);
        } catch (final Throwable t1) {
          t1.printStackTrace();
        }
      }
    });
  }

  protected Logger getLogger() {
    return this.logger;
  }

  /**
   * LOCAL, SQL and MONGO_DB all use ServiceMigrationProcess with the origin passed along, and
   * BEDWARS1058 has its own class. Any Origin not handled in the switch falls through to the
   * exception.
   */
  public static PlayerProcess create(final Origin origin) {
    switch (origin) {
      case LOCAL:
      case SQL:
      case MONGO_DB:
        return new ServiceMigrationProcess(origin);

      case BEDWARS1058:
        return new BedWars1058Migration();
    }

    throw new SecurityException("Didn't add migration type properly " + origin);
  }
}
