// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();
}
