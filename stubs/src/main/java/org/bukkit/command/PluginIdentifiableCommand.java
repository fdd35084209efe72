// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {

    Plugin getPlugin();
}
