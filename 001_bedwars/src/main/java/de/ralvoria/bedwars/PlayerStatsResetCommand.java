/*
 * Resets a player's stats in two steps. The first run for a target warns the sender, and a second
 * run for the same target within resetConfirmSeconds performs the purge. The target is given
 * either as a UUID or as a name that PlayerStats2 looks up through a callback. Its display name is
 * then read from the leaderboard entry before confirmReset chooses between warning and purge.
 * pendingResetConfirms links each sender to the one target awaiting confirmation.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlayerStatsResetCommand extends SubCommand2 {

    /**
     * Confirmation window in seconds. It is shown in the messages and converted to ticks for the
     * expiry task, so 10 seconds becomes 200 ticks.
     */
    private final byte resetConfirmSeconds = 10;
    /**
     * Senders who were warned and have not confirmed yet, with the target each was warned about.
     * The confirming run must name that same target.
     */
    private final Map<CommandSender, UUID> pendingResetConfirms = new HashMap<>();

    @Override
    public void onFire(CommandSender s, String command, String[] args) {
        if (args.length < 1) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", command)
                    .send(s);

            return;
        }

        final String targetName = args[0];
        // Taken before any lookup, so the completion time includes the lookups of the confirming
        // run.
        final long startTime = System.currentTimeMillis();

        if (NumberUtil.isUuid(targetName)) {
            // A UUID argument carries no name, so "?" is shown when the leaderboard holds no
            // username.
            resolveAndReset(s, UUID.fromString(targetName), "?", startTime);
            return;
        }

        PlayerStats2.findByName(targetName, (playerStats) -> {
            if (!playerStats.isPresent()) {
                MessageBuilder.ofConfig(Message.NotFound_Player)
                        .setPlaceholder("player", targetName)
                        .setPlaceholder("sec", resetConfirmSeconds)
                        .send(s);
                return;
            }

            resolveAndReset(s, playerStats.get().getPlayerUUID(), targetName, startTime);
        });
    }

    private void resolveAndReset(CommandSender s, UUID uuid, String fallbackName, long startTime) {
        LeaderboardEntry.acquire(uuid, (statsEntry) -> {
            // The stored username wins; otherwise the typed name or "?" is used.
            String name = statsEntry.get("bedwars:username").orElse(fallbackName);

            if (name == null) {
                final Player player = Bukkit.getPlayer(uuid);

                if (player != null)
                    name = player.getName();
            }

            confirmReset(s, uuid, name, startTime);
        });
    }

    private void confirmReset(CommandSender s, UUID uuid, String name, long startTime) {
        // remove() is also the check. A pending entry for the same target marks this as the
        // confirming run, and removing it consumes the entry.
        if (!uuid.equals(pendingResetConfirms.remove(s))) {
            MessageBuilder.ofConfig(Message.PlayerData_Stats_ResetPlayer_Warning)
                    .setPlaceholder("player", name)
                    .setPlaceholder("sec", resetConfirmSeconds)
                    .send(s);

            // A new warning replaces any earlier pending target of this sender. Warning about A
            // and then about B leaves only B confirmable.
            pendingResetConfirms.put(s, uuid);
            // The two-argument remove drops the entry only while it still maps to this target, so
            // the task does not clear a pending confirmation for another target.
            Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> pendingResetConfirms.remove(s, uuid), 20L * resetConfirmSeconds);
        } else {
            // The completion message is sent from the purge callback. Its time is the seconds
            // since this run started; for example, 1500 ms elapsed gives 1.5 before formatting.
            StatsResetter.purge(s, uuid, true, false, false, false, (done) -> {
                MessageBuilder.ofConfig(Message.PlayerData_Stats_ResetPlayer_Complete)
                        .setPlaceholder("player", name)
                        .setPlaceholder("time", NumberUtil.formatNumber((System.currentTimeMillis() - startTime) / 1000D) + "s")
                        .send(s);
            });
        }
    }

    @Override
    public @Nullable List<String> onAutocomplete(final CommandSender s, final String[] args) {
        // Only the first argument, the target, gets player suggestions.
        if (args.length == 1)
            return completePlayers();
        else
            return Collections.emptyList();
    }
}
