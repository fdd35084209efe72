// Stand-in for CraftBukkit 1.19.3's internals (org.bukkit.craftbukkit.v1_19_R2; compile only): the help topics.
package org.bukkit.craftbukkit.v1_19_R2.help;

import org.bukkit.craftbukkit.v1_19_R2.CraftServer;

public abstract class SimpleHelpMap implements org.bukkit.help.HelpMap {
    public SimpleHelpMap(CraftServer server) {
    }

    /**
     * Empty here; the real method registers the general help topics.
     */
    public synchronized void initializeGeneralTopics() {
    }
}
