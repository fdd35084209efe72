/*
 * Drops the plugin being disabled from MBedwars.registeredPlugins.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.server.PluginDisableEvent;

public class AddonDisableHandler {
	
	public static void onPluginDisable(final PluginDisableEvent event) {
		MBedwars.registeredPlugins.remove(event.getPlugin());
	}

}
