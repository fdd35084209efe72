// Stand-in for the Bukkit API (no registry here serves it): the server's commands by label (plain, prefixed
// "plugin:label" and aliases), dispatched from a command line.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) {
        // The map starts empty here; Bukkit's constructor also registers built-in commands such as
        // version, reload and plugins.
        this.server = server;
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        if (commands != null)
            for (Command c : commands)
                register(fallbackPrefix, c);
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        final boolean registered = register(label, command, false, fallbackPrefix);
        final List<String> aliases = new ArrayList<>(command.getAliases());
        for (java.util.Iterator<String> it = aliases.iterator(); it.hasNext();)
            if (!register(it.next(), command, true, fallbackPrefix))
                it.remove();
        if (!registered)
            command.setLabel(fallbackPrefix + ":" + label);
        command.getAliases().retainAll(aliases);
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        // Only an alias yields to a taken label here; Bukkit also makes its built-in commands
        // yield.
        if (isAlias && knownCommands.containsKey(label))
            return false;
        final Command conflict = knownCommands.get(label);
        if (conflict != null && conflict.getLabel().equals(label))
            return false;
        if (!isAlias)
            command.setLabel(label);
        knownCommands.put(label, command);
        return true;
    }

    /** Runs the command that the line's first word names; false when no command has that name. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        final String[] args = commandLine.split(" ");
        if (args.length == 0)
            return false;
        final String sentCommandLabel = args[0].toLowerCase(Locale.ROOT);
        final Command target = getCommand(sentCommandLabel);
        if (target == null)
            return false;
        try {
            target.execute(sender, sentCommandLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    @Override
    public synchronized void clearCommands() {
        for (Command command : knownCommands.values())
            command.unregister(this);
        // Bukkit re-registers its built-in commands after clearing; this stub leaves the map
        // empty.
        knownCommands.clear();
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Completions for a line: command labels for the first word, else the command's own completions. */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        final int spaceIndex = cmdLine.indexOf(' ');
        if (spaceIndex == -1) {
            final List<String> completions = new ArrayList<>();
            // The '/' before each completion follows the typed line here; Bukkit adds it whenever
            // the sender is a player and matches labels against the line as typed.
            final String prefix = cmdLine.startsWith("/") ? "/" : "";
            final String typed = cmdLine.substring(prefix.length()).toLowerCase(Locale.ROOT);
            synchronized (this) {
                for (Map.Entry<String, Command> e : knownCommands.entrySet())
                    if (e.getKey().startsWith(typed) && e.getValue().testPermissionSilent(sender))
                        completions.add(prefix + e.getKey());
            }
            Collections.sort(completions, String.CASE_INSENSITIVE_ORDER);
            return completions;
        }
        final String commandName = cmdLine.substring(cmdLine.startsWith("/") ? 1 : 0, spaceIndex);
        final Command target = getCommand(commandName);
        if (target == null || !target.testPermissionSilent(sender))
            return null;
        final String[] args = cmdLine.substring(spaceIndex + 1).split(" ", -1);
        try {
            return target.tabComplete(sender, commandName, args);
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing tab-completer for '" + cmdLine + "' in " + target, ex);
        }
    }

    public Collection<Command> getCommands() {
        return Collections.unmodifiableCollection(knownCommands.values());
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    public Server getServer() {
        return server;
    }
}
