// Stand-in for the Bukkit API (no registry here serves it): a command with its name, aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public abstract class Command {

    private String name;
    private String label;
    private List<String> aliases;
    private List<String> activeAliases;
    private CommandMap commandMap;
    protected String description;
    protected String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
        this.activeAliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Names of the online players that start with the last argument (the default completion). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        if (args.length == 0)
            return new ArrayList<>();
        final String last = args[args.length - 1].toLowerCase();
        final List<String> matched = new ArrayList<>();
        // Offers every online player in this stub, whereas Bukkit leaves out players that a
        // sending player cannot see.
        for (Player player : sender.getServer().getOnlinePlayers())
            if (player.getName().toLowerCase().startsWith(last))
                matched.add(player.getName());
        matched.sort(String.CASE_INSENSITIVE_ORDER);
        return matched;
    }

    public String getName() {
        return name;
    }

    public boolean setName(String name) {
        if (isRegistered())
            return false;
        this.name = name == null ? "" : name;
        return true;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when the sender has the command's permission (or it has none); otherwise tells the sender so. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target))
            return true;
        if (permissionMessage == null)
            target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        else if (!permissionMessage.isEmpty())
            for (String line : permissionMessage.replace("<permission>", permission).split("\n"))
                target.sendMessage(line);
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty())
            return true;
        for (String p : permission.split(";"))
            if (target.hasPermission(p))
                return true;
        return false;
    }

    public String getLabel() {
        return label;
    }

    public boolean setLabel(String name) {
        // A label set while registered is dropped in this stub, whereas Bukkit keeps it and
        // applies it when the command is unregistered.
        if (isRegistered())
            return false;
        this.label = name == null ? "" : name;
        return true;
    }

    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap)
            return false;
        this.commandMap = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        // Fails here for a command that is not registered whenever the given map is not null,
        // whereas Bukkit also accepts any map when no map is set.
        if (this.commandMap != commandMap)
            return false;
        this.commandMap = null;
        this.activeAliases = new ArrayList<>(aliases);
        return true;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }

    public List<String> getAliases() {
        return activeAliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        if (!isRegistered())
            this.activeAliases = new ArrayList<>(aliases);
        return this;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
