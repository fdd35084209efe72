/*
 * Resets stats for all players only after the same sender runs the command twice within ten
 * seconds, then reports how long the reset took.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class ResetAllStatsCommand extends SubCommand2 {

    private final byte cooldownSeconds = 10;
    /**
     * Senders who got the warning and may confirm; an entry is removed either by the confirming
     * run or by the timer.
     */
    private final List<CommandSender> pendingConfirmations = new ArrayList<>();

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        // remove returns true only if the sender was waiting. So the first run warns and records
        // the sender, and a second run within the window goes on to the reset.
        if(!this.pendingConfirmations.remove(sender)){
            MessageBuilder.ofConfig(Message.PlayerData_Stats_ResetAllPlayer_Warning)
                    .setPlaceholder("sec", this.cooldownSeconds)
                    .send(sender);
            // The timer's delay is 10 seconds times 20 ticks per second, which is 200 ticks.
            this.pendingConfirmations.add(sender);

            // start removal timer
            Bukkit.getScheduler().runTaskLater(
                MBedwars.instance,
                () -> this.pendingConfirmations.remove(sender),
                (long) this.cooldownSeconds * 20L
            );

            return;
        }

        final long startTime = System.currentTimeMillis();

        StatsResetter.purgeAll(sender, true, false, false, false, null, result -> {

            // send message
            MessageBuilder.ofConfig(Message.PlayerData_Stats_ResetAllPlayer_Complete)
                    .setPlaceholder("time", NumberUtil.formatNumber((System.currentTimeMillis() - startTime) / 1000D) + "s")
                    .send(sender);
        });
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
