/*
 * Base class for player-data backends. Storage work runs either on the backend's own single worker
 * thread or through a task sink passed to the constructor. Subclasses supply the backend type,
 * connection handling and the four storage handlers. The static factories pick the concrete
 * backend from a StatsUuidIndex after loading its driver module. execute accepts tasks until
 * shutdown, which clears the player data storage, drains the worker and then makes execute reject
 * further tasks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

public abstract class Storage {

	private final Consumer<Runnable> taskSink;
	private final ThreadPoolExecutor executor;
	private boolean isRunning = true;

	public Storage() {
		this(null);
	}

	/**
	 * With a task sink, no thread pool is created and every task goes to the sink. Otherwise one
	 * worker thread with an unbounded queue runs tasks one at a time in submission order.
	 */
	public Storage(@Nullable final Consumer<Runnable> taskSink) {
		if (taskSink != null) {
			this.taskSink = taskSink;
			this.executor = null;
		}else{
			this.taskSink = null;
			// The thread factory runs only when the pool starts its worker on the first execute,
			// after the subclass has finished constructing, so getBackend() is called on a
			// complete object.
			this.executor = new ThreadPoolExecutor(
					1, 1,
					0, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<>(),
					r -> new ManagedThread(
							ManagedThread.ThreadKind.STORAGE,
							"Storage-Service Type:" + getBackend().name(),
							() -> {
								// r is the pool's worker loop, not a single task, so this finally
								// removes StorageHandlers.dateFormat when the worker thread ends
								// rather than after each task.
								try{
									r.run();
								}finally{
									StorageHandlers.dateFormat.remove();
								}
							}));
		}
	}

	public abstract StorageType getBackend();

	public abstract boolean configure(boolean onlyConnection);

	public abstract boolean disconnect();

	public abstract boolean isConnected();

	public abstract StorageHandlers.CacheStoreApi getStatsStorage();

	public abstract StorageHandlers.AchievementsHandler getAchievementStorage();

	public abstract StorageHandlers.DataStoreApi getPropertiesStorage();

	public abstract StorageHandlers.GenericHandler getPlayerDataStorage();

	// runs the task on the storage's thread, or passes it to the given task sink
	public boolean execute(final Runnable runnable){
		// Returns false without running the task once shutdown has run or the pool is shut down,
		// so callers must check the result.
		if(!this.isRunning || (this.executor != null && this.executor.isShutdown()))
			return false;
		else if(this.executor == null){
			this.taskSink.accept(runnable);
		} else {
			this.executor.execute(runnable);
		}

		return true;
	}

	/**
	 * Synchronized and guarded by isRunning, so repeated calls return at once. clearAll runs
	 * before the worker is drained, and isRunning is cleared in finally even if either step
	 * throws.
	 */
	public synchronized void shutdown(){
		if(!this.isRunning)
			return;

		getLogger().info("Gracefully shutting down the connection...");

		try{
			getPlayerDataStorage().clearAll();

			if(this.executor != null)
				IOUtil.shutdownAndAwait(this.executor);
		}finally{
			this.isRunning = false;
		}
	}

	public Logger getLogger(){
		return de.ralvoria.bedwars.Logger.getLogger("Storage-" + getBackend().getDisplayName());
	}

	// static

	@Nullable
	public static Storage fromConfig() {
		// Any failure, including a checked exception rethrown by createForInfo, is printed and
		// turned into null.
		try{
			return createForInfo(StorageInfo.fromConfig());
		}catch(final Throwable t){
			t.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static Storage createForType(final StatsUuidIndex type) {
		try{
			return createForInfo(StorageInfo.fromType(type));
		}catch(final Throwable t){
			t.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static Storage createForInfo(final StorageInfo info) {
		// Uses the server name reported by the bungee channel.
		return createForInfo(info, ServiceRegistry.bungeeChannel.getServerName());
	}

	@Nullable
	public static Storage createForInfo(final StorageInfo info, @Nullable final String serverName) {
		try{
			final StatsUuidIndex service = info.getType();

			// check driver
			try{
				// LOCAL has no driver. For the other types the driver module must load first: a
				// false result logs the error and returns null, while a thrown failure is logged
				// and rethrown.
				final DatabaseDriver driver = service.getDriver();

				if (driver != null && !ServiceRegistry.moduleManager.load(driver)) {
					de.ralvoria.bedwars.Logger.error("FAILED TO CONNECT TO STORAGE (" + service + "): Failed to download/read needed drivers.\nMake sure that you have a working internet connection or try to wait a bit and restart your server");
					return null;
				}
			}catch(final Exception e) {
				de.ralvoria.bedwars.Logger.error("FAILED TO CONNECT TO STORAGE (" + service + "): Failed to download/read needed drivers.\nMake sure that you have a working internet connection or try to wait a bit and restart your server");
				throw e;
			}

			// create
			switch(service) {
				case LOCAL:
					return new FileStorage();
				case MYSQL:
				case MARIADB:
				case MICROSOFT_SQL:
					return SqlStorage.create(info, serverName);
				case MONGODB:
					// loaded by reflection using the class loader of the driver
					final Method method = Class.forName(
							"de.ralvoria.bedwars.storage.mongodb.MongoDBStorage", true,
							service.getDriver().getDriverClass().getClassLoader())
							.getDeclaredMethod(
									"construct",
									StorageInfo.class,
									String.class);

					// construct is a static method taking the StorageInfo and the server name.
					// setAccessible allows it to be called even if it is not public.
					method.setAccessible(true);

					return (Storage) method.invoke(null, info, serverName);
				default:
					throw new IllegalArgumentException("Origin not a service");
			}
		}catch(final Throwable error){
			// rethrow lets checked exceptions from driver loading or reflection leave this method
			// without being declared or wrapped.
			throw rethrow(error);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	// enums

	public enum StorageType {

		LOCAL,
		SQL,
		MONGO_DB;

		public String getDisplayName(){
			switch(this){
				case LOCAL:
					return "Local";
				case SQL:
					return "SQL";
				case MONGO_DB:
					return "MongoDB";
				default:
					// Reached only by a constant that has no case above.
					throw new RuntimeException("Missing implementation of " + this);
			}
		}
	}
}
