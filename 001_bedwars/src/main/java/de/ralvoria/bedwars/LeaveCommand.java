/*
 * Lets a player leave their current game: arena membership is checked first, then spectating, and
 * only when neither holds is a not-in-game message sent.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LeaveCommand extends SubCommand2 {

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        final Player player = (Player) sender;
        final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

        // Because the arena check comes first, a player in an arena is kicked with
        // KickReason.LEAVE and the spectator branch is never reached for them.
        if (arena != null) {
            arena.getPlayerController().kickPlayer((Player) sender, KickReason.LEAVE);
            return;
        }

        if (SpectatorManager.isSpectating(player)) {
            SpectatorManager.kick(player, KickSpectatorReason.LEAVE);
            return;
        }

        MessageBuilder.ofConfig(Message.Not_Ingame)
                .send(sender);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        // The command takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
