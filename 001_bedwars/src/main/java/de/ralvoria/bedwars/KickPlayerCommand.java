/*
 * Removes a named online player from the arena they are in and tells both the sender and that
 * player. The lookup runs from name to player, from player to arena, and then to the arena's
 * player controller, which kicks with KickReason.KICK. A missing name, an unknown player or a
 * player in no arena each end the call with a configured message. Player names are suggested for
 * the first argument only.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KickPlayerCommand extends SubCommand2 {

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        if (args.length == 0) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        // Only args[0] is used; any further arguments are ignored.
        final Player player = BukkitLookup.getPlayerByName(args[0]);

        if (player == null) {
            MessageBuilder.ofConfig(Message.NotFound_Player)
                    .setPlaceholder("player", args[0])
                    .send(sender);
            return;
        }

        // check arena
        final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

        if (arena == null) {
            MessageBuilder.ofConfig(Message.Not_Ingame_Player)
                    .setPlaceholder("player", player.getName())
                    .send(sender);
            return;
        }

        // The confirmation and the notice below are sent only after the kick call has returned.
        arena.getPlayerController().kickPlayer(player, KickReason.KICK);

        MessageBuilder.ofConfig(Message.Kicked_Player)
                .setPlaceholder("player", player.getName())
                .setPlaceholder("arena", arena.getName())
                .send(sender);
        // This notice goes to the kicked player, not to the sender.
        MessageBuilder.ofConfig(Message.Kicked_Player_ToPlayer)
                .send(player);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        if (args.length == 0)
            return completePlayers();

        else if (args.length == 1)
            return completePlayers(args[0]);

        else
            return Collections.emptyList();
    }
}
