// Stand-in for the Bukkit API (no registry here serves it): builds a plug-in's commands from its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {

    public static List<Command> parse(Plugin plugin) {
        final List<Command> pluginCmds = new ArrayList<>();
        // A null commands map throws here; Bukkit's parser returns an empty list for it.
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            if (entry.getKey().contains(":")) {
                plugin.getServer().getLogger().severe("Could not load command " + entry.getKey() + " for plugin " + plugin.getName() + ": Illegal Characters");
                continue;
            }
            final PluginCommand newCmd = new PluginCommand(entry.getKey(), plugin);
            final Map<String, Object> data = entry.getValue();
            final Object description = data.get("description");
            final Object usage = data.get("usage");
            final Object aliases = data.get("aliases");
            final Object permission = data.get("permission");
            final Object permissionMessage = data.get("permission-message");
            if (description != null)
                newCmd.setDescription(description.toString());
            if (usage != null)
                newCmd.setUsage(usage.toString());
            if (aliases != null) {
                final List<String> aliasList = new ArrayList<>();
                // Aliases containing ':' are dropped silently in both branches, where Bukkit also
                // logs an error for each.
                if (aliases instanceof List) {
                    for (Object o : (List<?>) aliases)
                        if (!o.toString().contains(":"))
                            aliasList.add(o.toString());
                } else if (!aliases.toString().contains(":")) {
                    aliasList.add(aliases.toString());
                }
                newCmd.setAliases(aliasList);
            }
            if (permission != null)
                newCmd.setPermission(permission.toString());
            if (permissionMessage != null)
                newCmd.setPermissionMessage(permissionMessage.toString());
            pluginCmds.add(newCmd);
        }
        return pluginCmds;
    }
}
