/*
 * Base for storage back ends: it runs background work either through a caller-supplied runner or,
 * when none is given, through its own single-thread executor, and its static factories build the
 * right back end from a connection config. Subclasses supply the category and the four stores that
 * the rest of the plugin reads and writes through. runTask queues work only while the storage is
 * running. shutdown clears that flag first, then flushes the management store, then stops the
 * executor. Later tasks are therefore refused instead of racing the final flush.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

public abstract class AbstractStorage {

	/**
	 * Exactly one of runner and executor is non-null, chosen once in the constructor; runTask and
	 * shutdown branch on which one is set.
	 */
	private final Consumer<Runnable> runner;
	private final ThreadPoolExecutor executor;
	/**
	 * Cleared once by shutdown and never set back, so a storage object cannot be restarted.
	 */
	private boolean running = true;

	public AbstractStorage() {
		this(null);
	}
	
	public AbstractStorage(@Nullable Consumer<Runnable> runner) {
		if (runner != null) {
			this.runner = runner;
			this.executor = null;
		} else {
			this.runner = null;
			// One core and one maximum thread with an unbounded queue, so tasks run strictly one
			// at a time in submission order and execute never rejects for capacity.
			this.executor = new ThreadPoolExecutor(
				1, 1,
				0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(),
				(runnable) -> {
					// The thread factory runs when the first task is queued, so getType() is
					// called on a fully built subclass, not during this constructor.
					return new ManagedThread(ManagedThread.ThreadKind.STORAGE, "Storage-Service Type:" + getType().name(), () -> {
						try {
							runnable.run();
						} finally {
							// This finally runs when the worker thread exits, dropping that
							// thread's cached date formatter so it does not outlive the pool.
							StorageHandler.DATE_FORMAT.remove();
						}
					});
				});
		}
	}

	public abstract StorageCategory getType();

	public abstract boolean connect(boolean setup) throws Throwable;

	public abstract boolean disconnect();

	public abstract boolean isConnected();

	public abstract StorageHandler.StatsStore getPlayerStats();

	public abstract StorageHandler.AchievementStore getPlayerData();

	public abstract StorageHandler.PropertiesStore getPlayerProperties();

	public abstract StorageHandler.LockStore getManagement();

	/**
	 * Returns false, without running the task, once shutdown has begun; otherwise it returns true
	 * as soon as the task is handed off, not when it finishes.
	 */
	public boolean runTask(Runnable runnable) {
		if (!this.running)
			return false;

		if (this.executor != null)
			this.executor.execute(runnable);
		else
			this.runner.accept(runnable);

		return true;
	}

	public void shutdown() {
		if (!this.running)
			return;

		this.running = false;

		getLogger().info("Gracefully shutting down the connection...");
		// Runs on the calling thread, after running is cleared, so no new task can be queued
		// behind the flush.
		getManagement().flushAll();

		if (this.executor != null)
			FileIO.shutdownExecutor(this.executor);
	}

	public Logger getLogger() {
		return de.ralvoria.bedwars.Logger.getLogger("Storage-" + getType().getDisplayName());
	}

	// -------------------------------------------------------------------
	// ----------------------- S T A T I C   A P I -----------------------
	// -------------------------------------------------------------------

	@Nullable
	public static AbstractStorage createDefault() {
		try {
			// Any failure while reading the config, loading the driver or connecting is printed
			// and reported as null.
			return createFrom(ConnectionConfig.loadFromConfig());
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static AbstractStorage create(StatsUuidIndex type) {
		try {
			return createFrom(ConnectionConfig.forType(type));
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static AbstractStorage createFrom(ConnectionConfig config) throws Throwable {
		final StatsUuidIndex type = config.getStorageType();

		// load drivers (if needed)
		try {
			final DatabaseDriver driver = type.getDriver();

			// A driver that the module manager cannot load ends creation with null. An exception
			// during loading is logged the same way and then rethrown.
			if (driver != null && !ServiceRegistry.moduleManager.load(driver)) {
				de.ralvoria.bedwars.Logger.log("FAILED TO CONNECT TO STORAGE (" + type + "): Failed to download/read needed drivers.\n" +
					"Make sure that you have a working internet connection or try to wait a bit and restart your server");
				return null;
			}
		} catch (Exception e) {
			de.ralvoria.bedwars.Logger.log("FAILED TO CONNECT TO STORAGE (" + type + "): Failed to download/read needed drivers.\n" +
				"Make sure that you have a working internet connection or try to wait a bit and restart your server");
			throw e;
		}

		switch (type) {

		case LOCAL:
			return new LocalDataStorage();

		case MYSQL:
		case MARIADB:
		case MICROSOFT_SQL:
			return SqlDataStorage.createFrom(config);

		// Loaded through the driver's class loader, so the class resolves against the driver
		// classes. It is built by its static "create" method.
		case MONGODB: {
			final Method ctor = Class.forName("de.ralvoria.bedwars.MongoStorage", true, type.getDriver().getDriverClass().getClassLoader())
					.getDeclaredMethod("create", ConnectionConfig.class);

			ctor.setAccessible(true);

			// Static method, so the receiver is null; an exception thrown inside create arrives
			// wrapped in InvocationTargetException and propagates to the caller.
			return (AbstractStorage) ctor.invoke(null, config);
		}

		default:
			// Reached for any storage type not listed above.
			throw new IllegalArgumentException("Origin not a service");
		}
	}

	/**
	 * Category of a back end; its display name forms the logger name, for example SQL gives
	 * "Storage-SQL".
	 */
	public static enum StorageCategory {

		LOCAL, SQL, MONGO_DB;

		public String getDisplayName() {
			switch (this) {
			case LOCAL:
				return "Local";
			case SQL:
				return "SQL";
			case MONGO_DB:
				return "MongoDB";
			default:
				throw new RuntimeException("Missing implementation of " + this);
			}
		}

	}

}
