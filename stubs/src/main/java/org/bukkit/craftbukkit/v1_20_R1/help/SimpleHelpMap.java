// Stand-in for CraftBukkit 1.20-1.20.1's internals (org.bukkit.craftbukkit.v1_20_R1; compile only): the help topics.
package org.bukkit.craftbukkit.v1_20_R1.help;

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;

public abstract class SimpleHelpMap implements org.bukkit.help.HelpMap {
    public SimpleHelpMap(CraftServer server) {
    }

    /**
     * Empty here; CraftBukkit builds the general help topics.
     */
    public synchronized void initializeGeneralTopics() {
    }
}
