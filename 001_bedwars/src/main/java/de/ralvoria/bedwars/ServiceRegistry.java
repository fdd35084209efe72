package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardHandler;

/**
 * Holds the plugin's single service instances, all built when this class is first initialised.
 */
public class ServiceRegistry {

	public static final FileLockManager shutdownHandler = new FileLockManager();
	public static final ArenaTicker2 mainLoop = new ArenaTicker2();
	public static final AsyncTaskRunner tickLoop = new AsyncTaskRunner();
	public static final ArenaGUIManager arenaManager = new ArenaGUIManager();
	public static final TeleportManager serviceStarter = new TeleportManager();
	public static final ArenasGuiOpener statsManager = new ArenasGuiOpener();
	/**
	 * Reads MBedwars.instance at class initialisation, not at startServices.
	 */
	public static final ArenaManager worldLoader = new ArenaManager(MBedwars.instance);
	public static final ArenaCloningManagerImpl stateSaver = new ArenaCloningManagerImpl();
	public static final PlayerAction serverRegistry = new PlayerAction();
	public static final EntityVisibilityTracker sessionManager = new EntityVisibilityTracker();
	public static final ArenaPlaceholderManager listenerRegistry = new ArenaPlaceholderManager();
	public static final TimeoutService timeoutService = new TimeoutService();
	public static final ModuleManager persistenceTask = new ModuleManager();
	public static final RejoinManager updateChecker = new RejoinManager();
	public static final de.ralvoria.bedwars.BungeeChannelListener gameManager = new de.ralvoria.bedwars.BungeeChannelListener();
	public static final DisconnectHandler disconnectHandler = new DisconnectHandler();
	public static final CommandHandler2 commandHandler = new CommandHandler2();
	public static final PermaChunkLoader placeholderHandler = new PermaChunkLoader();
	public static final SetupWizard arenaLoader = new SetupWizard();
	public static final ScoreboardHandler defaultScoreboard = new DefaultScoreboard();
	public static final RegenerationQueue eventHandler = new RegenerationQueue();
	public static final SetupToolManager lobbyManager = new SetupToolManager();
	public static final CommandWrapper worldTracker = new CommandWrapper(new BedwarsCommand());
	public static final SkinFetcher configLoader = new SkinFetcher();

	/**
	 * Starts as the default handler and may be reassigned; defaultScoreboard keeps the original.
	 */
	public static ScoreboardHandler activeScoreboard = defaultScoreboard;
	/**
	 * Stays null unless assigned elsewhere, which stopServices checks before shutting it down.
	 */
	public static Storage database;

	/* package-private */ static void startServices() {
		shutdownHandler.start();
		gameManager.registerChannels();
		gameManager.requestServerName();
		mainLoop.run();
		// mainLoop.run() has to come first because sessionManager is handed mainLoop's thread.
		sessionManager.start(mainLoop.getThread());
		arenaManager.register();
		statsManager.register();
		listenerRegistry.register();
		arenaLoader.start();
		timeoutService.start();
		tickLoop.run();
		persistenceTask.run();
		persistenceTask.loadAll();
		disconnectHandler.start();
	}

	/* package-private */ static void stopServices() {
		worldLoader.removeAllArenas();

		// A failing disconnect is only printed, so the remaining shutdown steps still run.
		try {
			disconnectHandler.disconnect(ServerConnection.DisconnectReason.SELF_DISCONNECT);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		mainLoop.stop();
		sessionManager.stop();
		persistenceTask.save();
		stateSaver.stop();
		tickLoop.stop();
		// Config stores are saved after the loops stop, and before the database and shutdown
		// handler close.
		Registries.configStores.getValues().forEach(store -> store.getStorage().saveNow());
		gameManager.unregisterChannels();

		if (database != null)
			database.shutdown();

		shutdownHandler.shutdown();

		timeoutService.stop(true);
		persistenceTask.scheduleUnload(15_000L);
	}

}
