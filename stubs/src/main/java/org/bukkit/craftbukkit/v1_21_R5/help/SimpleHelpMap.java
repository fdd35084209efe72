// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): the server's help topics as CraftBukkit 1.21.6-1.21.8 keeps them.
package org.bukkit.craftbukkit.v1_21_R5.help;

import org.bukkit.craftbukkit.v1_21_R5.CraftServer;
import org.bukkit.help.HelpMap;

public class SimpleHelpMap implements HelpMap {

    private final CraftServer server;

    public SimpleHelpMap(CraftServer server) {
        this.server = server;
    }

    /** Builds the general help topics (the stand-in server has none of its own). */
    public synchronized void initializeGeneralTopics() {
    }
}
