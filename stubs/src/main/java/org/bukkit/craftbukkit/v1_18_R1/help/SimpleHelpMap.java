// Stand-in for CraftBukkit 1.18's internals (org.bukkit.craftbukkit.v1_18_R1; compile only): the help topics.
package org.bukkit.craftbukkit.v1_18_R1.help;

import org.bukkit.craftbukkit.v1_18_R1.CraftServer;

public abstract class SimpleHelpMap implements org.bukkit.help.HelpMap {
    public SimpleHelpMap(CraftServer server) {
    }

    /**
     * Empty here; the real method registers the general help topics.
     */
    public synchronized void initializeGeneralTopics() {
    }
}
