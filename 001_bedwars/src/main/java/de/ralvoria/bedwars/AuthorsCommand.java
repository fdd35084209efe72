/*
 * Handles the arena authors subcommand, which shows, adds, removes or clears the author names
 * stored on a local arena and gives matching tab completions. onRegister must run first, because
 * onFire builds its help lines from the stored SubCommand. onFire reads the arena from the first
 * argument and the action from the second. Each change is saved straight away and then confirmed
 * with the Saved_Arena message.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;

public class AuthorsCommand extends RemoteArenaCommandHandler {
    /**
     * Set in onRegister and read only inside the help output to build the full command path; it
     * stays null until registration has happened.
     */
    private SubCommand subCommand;

    @Override
    public void onRegister(SubCommand subCommand) {
        super.onRegister(subCommand);

        this.subCommand = subCommand;
    }

    @Override
    public void onFire(CommandSenderWrapper sender, String label, String[] args) {
        // With no arguments there is no arena to act on, so only the usage message with the typed
        // label is sent.
        if (args.length == 0) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
        } else {
            // The arena is resolved starting at argument index 0, and the lambda runs only once a
            // local arena has been found for it.
            this.runOnLocalArena(sender, args, 0, arena -> {
                // Kept as a Runnable so the status and help block is only built when the action is
                // missing or incomplete; three separate branches reuse it.
                final Runnable helpMessage = () -> {
                    // The arena name is appended to the full command name, so each help line is a
                    // complete command the sender can copy.
                    final String cmd = ChatColor.DARK_AQUA + this.subCommand.getFullName(getBukkitLabel(label)) + ' ' + arena.getName();

                    // Red marks an arena with no authors and gold one that has some, so an empty
                    // list stands out in the status line.
                    final ChatColor arenaColor = arena.getAuthors().isEmpty() ? ChatColor.RED : ChatColor.GOLD;

                    sender.sendMessage(ChatColor.YELLOW + MessageBuilder.ofConfig(Message.Authors).done(sender) + ": " + arenaColor + arena.formatAuthors(sender));
                    sender.sendMessage("");
                    sender.sendMessage(cmd + " add " + ChatColor.AQUA + "<name>");
                    sender.sendMessage(cmd + " remove " + ChatColor.AQUA + "<name>");
                    sender.sendMessage(cmd + " removeall ");
                };

                // Only the arena was given, e.g. "author MyArena", so the current authors and the
                // help are shown instead of an action.
                if (args.length < 2) {
                    helpMessage.run();
                    return;
                }

                // The action is lowercased, so "ADD" and "Add" reach the same case as "add"; the
                // author name in args[2] is kept exactly as typed.
                switch (args[1].toLowerCase()) {
                    case "add": {
                        if (args.length < 3) {
                            helpMessage.run();
                            return;
                        }

                        // Only one name is added per call (args[2]); anything after the third
                        // argument is ignored.
                        arena.addAuthors(Collections.singleton(args[2]));
                        arena.save();

                        MessageBuilder.ofConfig(Message.Saved_Arena)
                                .setPlaceholder("arena", arena.getName())
                                .send(sender);
                        break;
                    }
                    case "remove": {
                        if (args.length < 3) {
                            helpMessage.run();
                            return;
                        }

                        // removeAuthor reports whether the name was present, and the arena is only
                        // saved when something actually changed.
                        if (arena.removeAuthor(args[2])) {
                            arena.save();

                            MessageBuilder.ofConfig(Message.Saved_Arena)
                                    .setPlaceholder("arena", arena.getName())
                                    .send(sender);
                        } else {
                            MessageBuilder.ofConfig(Message.NotFound_Author)
                                    .setPlaceholder("author", args[2])
                                    .send(sender);
                        }
                        break;
                    }
                    case "removeall":
                        // Clears every author with no further argument needed, so "removeall"
                        // never falls back to the help block.
                        arena.clearAuthors();
                        arena.save();

                        MessageBuilder.ofConfig(Message.Saved_Arena)
                                .setPlaceholder("arena", arena.getName())
                                .send(sender);
                        break;
                    default: {
                        MessageBuilder.ofConfig(Message.Unknown_Argument)
                                .setPlaceholder("arg", args[1])
                                .send(sender);
                    }
                }
            });
        }
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSenderWrapper sender, String[] args) {
        // Completion is positional: index 0 is the arena, 1 the action, 2 the author or player
        // name.
        if (args.length == 0) {
            return completeArenas();
        } else if (args.length == 1) {
            return completeArenas(args[0]);
        } else if (args.length == 2) {
            return completeFrom(args[1], "add", "remove", "removeall");
        } else if (args.length == 3) {
            // An arena is needed here to offer its current authors, and if it is unknown nothing
            // is suggested.
            final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(args[0]);

            if (arena == null)
                return Collections.emptyList();

            if (args[1].equalsIgnoreCase("add")) {
                // New authors are suggested from player names, while removal suggests only names
                // already stored on the arena.
                return completePlayers(args[2]);
            } else if (args[1].equalsIgnoreCase("remove")) {
                return completeFrom(args[2], arena.getAuthors().stream().toArray(String[]::new));
            }
        }

        return Collections.emptyList();
    }
}
