// Stand-in for CraftBukkit 1.20.5-1.20.6's internals (org.bukkit.craftbukkit.v1_20_R4; compile only): the help topics.
package org.bukkit.craftbukkit.v1_20_R4.help;

import org.bukkit.craftbukkit.v1_20_R4.CraftServer;

public abstract class SimpleHelpMap implements org.bukkit.help.HelpMap {
    public SimpleHelpMap(CraftServer server) {
    }

    /**
     * Empty here; CraftBukkit builds the general help topics.
     */
    public synchronized void initializeGeneralTopics() {
    }
}
