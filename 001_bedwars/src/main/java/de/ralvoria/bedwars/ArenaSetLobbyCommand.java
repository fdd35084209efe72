/*
 * Handles the setlobby subcommand, which stores the issuing player's current location as the lobby
 * of a local arena and saves it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ArenaSetLobbyCommand extends SubCommand2 {

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        if(args.length == 0) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        // All arguments together form the arena name, so names with spaces need no quoting.
        String arenaName = String.join(" ", args);
        Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(arenaName);

        // check if arena does not exists
        if(arena == null) {
            Message.sendArenaNotFound(sender, arenaName);
            return;
        }

        // The sender must be a player, because the location is taken from it; applyLobbyLocation
        // sets the value and save writes it out.
        arena.applyLobbyLocation(((Player) sender).getLocation());
        arena.save();

        MessageBuilder.ofConfig(Message.Changed_LobbyLocation)
                .setPlaceholder("arena", arena.getName())
                .send(sender);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(CommandSender sender, String[] args) {
        if(args.length == 0)
            return completeArenas();
        else if(args.length == 1)
            return completeArenas(args[0]);

        return Collections.emptyList();
    }
}
