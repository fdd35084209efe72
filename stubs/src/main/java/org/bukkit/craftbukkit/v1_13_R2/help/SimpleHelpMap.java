// Stand-in for the Minecraft 1.13.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_13_R2), compile-only.
package org.bukkit.craftbukkit.v1_13_R2.help;

import org.bukkit.craftbukkit.v1_13_R2.CraftServer;

public class SimpleHelpMap implements org.bukkit.help.HelpMap {
	public SimpleHelpMap(CraftServer p0) {}
	/**
	 * Does nothing in this stub; CraftBukkit builds the general help topics here.
	 */
	public synchronized void initializeGeneralTopics() {}
}
