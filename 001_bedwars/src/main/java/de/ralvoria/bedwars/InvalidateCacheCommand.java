/*
 * Saves three player data sets (stats, leaderboard entries, achievements) through their saveAll
 * methods, which start together and each report a count through a callback. A shared countdown
 * lets whichever callback finishes last send one message to the sender with the three counts as
 * placeholders, or a separate message when all three are zero.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import org.bukkit.command.CommandSender;

public class InvalidateCacheCommand extends SubCommand2 {

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        // Starts at 3, one per saveAll call; the callback that brings it to 0 is the last one and
        // the only one that reports.
        final AtomicInteger pending = new AtomicInteger(3);
        final AtomicInteger statsCount = new AtomicInteger();
        final AtomicInteger propertiesCount = new AtomicInteger();
        final AtomicInteger achievementsCount = new AtomicInteger();

        final Runnable check = () -> {
            if(pending.decrementAndGet() != 0)
                return;

            // Example: counts 0, 0, 0 give the already-empty message; 4, 0, 0 give the summary
            // with stats set to 4.
            if(statsCount.get() == 0 && propertiesCount.get() == 0 && achievementsCount.get() == 0){
                MessageBuilder.ofConfig(Message.InvalidateCache_AlreadyEmpty).send(sender);
            } else{
                MessageBuilder.ofConfig(Message.InvalidateCache)
                    .setPlaceholder("stats", statsCount.get())
                    .setPlaceholder("achievements", achievementsCount.get())
                    .setPlaceholder("properties", propertiesCount.get())
                    .send(sender);
            }
        };

        // The cast picks the IntConsumer overload of saveAll.
        PlayerStats2.saveAll((IntConsumer) count -> {
            statsCount.set(count);
            check.run();
        });

        LeaderboardEntry.saveAll((IntConsumer) count -> {
            propertiesCount.set(count);
            check.run();
        });

        PlayerAchievements.saveAll((IntConsumer) count -> {
            achievementsCount.set(count);
            check.run();
        });
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender commandSender, String[] args) {
        return Collections.emptyList();
    }
}
