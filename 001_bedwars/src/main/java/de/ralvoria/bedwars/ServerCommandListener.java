package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Commands typed into the console: a server reload (/reload) is not supported by the plugin, as
 * running matches, worlds and player states would get lost. The console gets told so (the reload
 * itself is left to the server).
 */
public class ServerCommandListener implements Listener {

	/**
	 * At MONITOR priority with ignoreCancelled, this only warns after the other handlers and never
	 * stops the reload itself.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onServerCommand(ServerCommandEvent event){
		final String command = PlayerCommandListener.getCommand(event.getCommand());

		// Only these two command forms trigger the warning.
		if(!command.equals("/reload") && !command.equals("/rl"))
			return;

		Logger.warn("Reloading the server is not supported by MBedwars: running matches get stopped and players may keep arena states. " +
				"Restart the server instead, or use \"/bw reload\" to reload the plugin's configs.");
	}
}
