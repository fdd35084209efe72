package de.ralvoria.bedwars;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Steps around a reload of the configs: the messages are brought up to date before the configs
 * are read, and a reload that is asked for while arenas are still loading is queued and runs
 * once they are done.
 */
public class ConfigReloader {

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
	 * Queues a reload until no arena is loading anymore. Requests that come in while one is queued
	 * are merged into it.
	 *
	 * @param configs whether the configs are reloaded (which includes the messages)
	 * @param messages whether the messages are reloaded
	 * @param saveNewMessages whether messages that a language file lacks are added to it
	 * @param log whether queuing it gets logged
	 */
	public static synchronized void queueReload(boolean configs, boolean messages, boolean saveNewMessages, boolean log){
		queuedConfigs |= configs;
		queuedMessages |= messages;
		queuedNewMessages |= saveNewMessages;

		if(queueTask != null)
			return;

		if(log)
			Logger.info("Arenas are still being loaded. The reload will start once they are done", "Config");

		queueTask = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, ConfigReloader::runQueued, 20L, 20L);
	}

	private static void runQueued(){
		final boolean configs, messages, saveNewMessages;

		synchronized(ConfigReloader.class){
			if(ArenaStorage2.hasLoadingArenas() || !MBedwars.getState().isTaskable())
				return;

			queueTask.cancel();
			queueTask = null;

			configs = queuedConfigs;
			messages = queuedMessages;
			saveNewMessages = queuedNewMessages;
			queuedConfigs = queuedMessages = queuedNewMessages = false;
		}

		if(configs)
			ConfigManager2.reload(false, null);
		else if(messages)
			MessageFiles.update(saveNewMessages);
	}
}
