// Stand-in for CraftBukkit 1.21.2-1.21.3's internals (org.bukkit.craftbukkit.v1_21_R2; compile only): the help topics.
package org.bukkit.craftbukkit.v1_21_R2.help;

import org.bukkit.craftbukkit.v1_21_R2.CraftServer;

public abstract class SimpleHelpMap implements org.bukkit.help.HelpMap {
    public SimpleHelpMap(CraftServer server) {
    }

    /**
     * Empty here; CraftBukkit builds the general help topics.
     */
    public synchronized void initializeGeneralTopics() {
    }
}
