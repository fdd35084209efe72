/*
 * Starts a refresh of the ranking displays. When the callback given to
 * ConfigUtil.updateRankingDisplays runs, the sender is told how long the refresh took.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public class RecalculateStatsCommand extends SubCommand2 {

  @Override
  public void onFire(CommandSender sender, String label, String[] args) {
    final long startTime = System.currentTimeMillis();

    // The time is measured until the callback runs and shown in seconds as a decimal, so 1500 ms
    // appears as 1.5.
    ConfigUtil.updateRankingDisplays(() ->
      MessageBuilder.ofConfig(Message.RecalculateStats_Done)
        .setPlaceholder("time", String.valueOf((System.currentTimeMillis() - startTime) / 1000d))
        .send(sender)
    );
  }

  @Override
  public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
    return Collections.emptyList();
  }
}
