// Stand-in for the Minecraft 1.8.8 CraftBukkit internals (org.bukkit.craftbukkit.v1_8_R3), compile-only.
package org.bukkit.craftbukkit.v1_8_R3.help;

import org.bukkit.craftbukkit.v1_8_R3.CraftServer;

public class SimpleHelpMap implements org.bukkit.help.HelpMap {
	public SimpleHelpMap(CraftServer p0) {}
	public synchronized void initializeGeneralTopics() {}
}
