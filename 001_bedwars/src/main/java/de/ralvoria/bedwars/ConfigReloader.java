package de.ralvoria.bedwars;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Steps around a reload of the configs: the messages are brought up to date before the configs
 * are read, and a reload that is asked for while the setup wizard still waits for its setup is
 * queued and runs once the setup is done.
 */
public class ConfigReloader {

	/**
	 * The flags are only ever ORed together, so merged requests never lose a part. They are
	 * guarded by the class lock.
	 */
	private static boolean queuedConfigs, queuedMessages, queuedNewMessages;
	private static BukkitTask queueTask;

	private ConfigReloader(){ }

	/**
	 * Runs right before the configs get (re)loaded.
	 *
	 * @param versionChanged whether the loaded config.yml was written by another version; the
	 *                       language files then get the messages they lack added
	 */
	public static void beforeReload(boolean versionChanged){
		MessageFiles.update(versionChanged);
	}

	/**
	 * Queues a reload until the setup wizard is done. Requests that come in while one is queued
	 * are merged into it. The messages are brought up to date at once, as the wizard shows them
	 * while it waits.
	 *
	 * @param configs whether the configs are reloaded (which includes the messages)
	 * @param messages whether the messages are reloaded
	 * @param saveNewMessages whether messages that a language file lacks are added to it
	 * @param log whether queuing it gets logged
	 */
	public static synchronized void queueReload(boolean configs, boolean messages, boolean saveNewMessages, boolean log){
		if(messages)
			MessageFiles.update(saveNewMessages);

		queuedConfigs |= configs;
		queuedMessages |= messages;
		queuedNewMessages |= saveNewMessages;

		if(queueTask != null)
			return;

		if(log)
			Logger.info("The setup has not been done yet. The reload will start once it is done", "Config");

		// Checks once per second (20 ticks), with the first check after one second. The task
		// repeats until the setup is done.
		queueTask = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, ConfigReloader::runQueued, 20L, 20L);
	}

	private static void runQueued(){
		final boolean configs, messages, saveNewMessages;

		synchronized(ConfigReloader.class){
			// Keeps waiting while the wizard loads or the plugin's state does not allow tasks; the
			// timer stays scheduled.
			if(ServiceRegistry.setupWizard.isLoading() || !MBedwars.getState().isTaskable())
				return;

			queueTask.cancel();
			queueTask = null;

			configs = queuedConfigs;
			messages = queuedMessages;
			saveNewMessages = queuedNewMessages;
			// Cleared inside the lock, so a request that comes in while this reload runs queues a
			// fresh one.
			queuedConfigs = queuedMessages = queuedNewMessages = false;
		}

		// the setup's end loads the configs itself; the queued reload is then done
		if(ConfigManager2.isConfigsLoaded())
			return;

		// A config reload includes the messages, so the messages are only updated on their own
		// when no config reload was queued.
		if(configs)
			ConfigManager2.reload(false, null);
		else if(messages)
			MessageFiles.update(saveNewMessages);
	}
}
