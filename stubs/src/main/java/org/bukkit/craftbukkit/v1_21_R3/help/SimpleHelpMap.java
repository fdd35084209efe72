// Stand-in for CraftBukkit 1.21.4's internals (org.bukkit.craftbukkit.v1_21_R3; compile only): the help topics.
package org.bukkit.craftbukkit.v1_21_R3.help;

import org.bukkit.craftbukkit.v1_21_R3.CraftServer;

public abstract class SimpleHelpMap implements org.bukkit.help.HelpMap {
    public SimpleHelpMap(CraftServer server) {
    }

    /**
     * Does nothing here; CraftBukkit builds the general help topics.
     */
    public synchronized void initializeGeneralTopics() {
    }
}
