/*
 * Creates one shared instance of each game service as static fields and starts and stops them in a
 * fixed order. All fields are built when the class is first initialized, so MBedwars.instance must
 * already be set for ArenaManager. stopServices() removes all arenas and disconnects before
 * stopping the loop and runners. It then saves modules and world storages, shuts down the database
 * and file locks, stops hooks and finally schedules the module unload.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardHandler;

public class ServiceRegistry {

	public static final FileLockManager fileLockManager = new FileLockManager();
	public static final ArenaTicker2 mainLoop = new ArenaTicker2();
	public static final AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner();
	public static final ArenaGUIManager guiManager = new ArenaGUIManager();
	public static final TeleportManager teleportManager = new TeleportManager();
	public static final ArenasGuiOpener arenasGuiOpener = new ArenasGuiOpener();
	public static final ArenaManager arenaManager = new ArenaManager(MBedwars.instance);
	public static final ArenaCloningManagerImpl cloningManager = new ArenaCloningManagerImpl();
	public static final PlayerAction playerMetadata = new PlayerAction();
	public static final EntityVisibilityTracker visibilityTracker = new EntityVisibilityTracker();
	public static final ArenaPlaceholderManager placeholderManager = new ArenaPlaceholderManager();
	public static final TimeoutService hookManager = new TimeoutService();
	public static final ModuleManager moduleManager = new ModuleManager();
	public static final RejoinManager rejoinManager = new RejoinManager();
	public static final de.ralvoria.bedwars.BungeeChannelListener bungeeChannel = new de.ralvoria.bedwars.BungeeChannelListener();
	public static final DisconnectHandler disconnectHandler = new DisconnectHandler();
	public static final CommandHandler2 playerStateStore = new CommandHandler2();
	public static final PermaChunkLoader chunkLoader = new PermaChunkLoader();
	public static final SetupWizard setupWizard = new SetupWizard();
	public static final ScoreboardHandler defaultScoreboard = new DefaultScoreboard();
	public static final RegenerationQueue regenerationQueue = new RegenerationQueue();
	public static final SetupToolManager setupToolManager = new SetupToolManager();
	public static final CommandWrapper commandWrapper = new CommandWrapper(new BedwarsCommand());
	public static final SkinFetcher skinFetcher = new SkinFetcher();

	/**
	 * Starts as the default handler; since the field is not final it can be swapped at runtime,
	 * while defaultScoreboard keeps the original.
	 */
	public static ScoreboardHandler activeScoreboard = defaultScoreboard;
	/**
	 * Stays null until it is assigned elsewhere, which is why stopServices() checks it before
	 * calling shutdown().
	 */
	public static Storage database;

	/* package-private */ static void startServices() {
		fileLockManager.start();
		bungeeChannel.registerChannels();
		bungeeChannel.requestServerName();
		mainLoop.run();
		// mainLoop.run() has to come first because visibilityTracker is handed mainLoop's thread.
		visibilityTracker.start(mainLoop.getThread());
		guiManager.register();
		arenasGuiOpener.register();
		placeholderManager.register();
		setupWizard.start();
		hookManager.start();
		asyncTaskRunner.run();
		moduleManager.run();
		moduleManager.loadAll();
		disconnectHandler.start();
	}

	/* package-private */ static void stopServices() {
		// Arenas are removed before the loop and runners below are stopped.
		arenaManager.removeAllArenas();

		// A failure while disconnecting is printed, and shutdown continues with the steps below.
		try {
			disconnectHandler.disconnect(ServerConnection.DisconnectReason.SELF_DISCONNECT);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		mainLoop.stop();
		visibilityTracker.stop();
		moduleManager.save();
		cloningManager.stop();
		asyncTaskRunner.stop();
		// saveNow() is called on each world's storage before the database is shut down.
		Registries.worlds.getValues().forEach(store -> store.getStorage().saveNow());
		bungeeChannel.unregisterChannels();

		if (database != null)
			database.shutdown();

		fileLockManager.shutdown();

		hookManager.stop(true);
		// The module unload is scheduled rather than run, as the last step after the hooks stop.
		moduleManager.scheduleUnload(15_000L);
	}

}
