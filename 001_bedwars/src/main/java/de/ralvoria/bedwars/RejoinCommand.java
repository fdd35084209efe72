/*
 * Starts a rejoin for the sending player and reports the outcome. A "trying" message is scheduled
 * one tick later and cancelled in the callback, so a rejoin that finishes before that tick never
 * shows it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.RejoinPlayerCause;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class RejoinCommand extends SubCommand2 {

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        final Player player = (Player) sender;
        final BukkitTask messageTask = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () ->
                MessageBuilder.ofConfig(Message.Rejoin_Trying).send(player), 1
        );

        // The callback gets an Optional error: empty means success, and a present error carries
        // its own message to send.
        ServiceRegistry.rejoinManager.startRejoin(player, RejoinPlayerCause.COMMAND, error -> {
            messageTask.cancel();

            if (!error.isPresent())
                MessageBuilder.ofConfig(Message.Rejoin_Success)
                        .send(player);
            else error.get().getMessage().send(player);
        });
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        return Collections.emptyList();
    }
}
