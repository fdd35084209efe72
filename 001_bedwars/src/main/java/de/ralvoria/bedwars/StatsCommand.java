/*
 * Shows a player's statistics, either the sender's own or those of a named player. A Player or a
 * name is wrapped in an Either. Own stats are loaded directly, while a name is looked up and may
 * not be found. The display name is then taken from the leaderboard storage and one line is
 * printed for each registered stat set.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StatsCommand extends SubCommand2 {
    /**
     * Stored during onRegister so the console usage message can show the full command path.
     */
    private SubCommand subCommand;

    @Override
    public void onRegister(SubCommand subCommand) {
        super.onRegister(subCommand);

        this.subCommand = subCommand;
    }

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        // With no arguments a player sees their own stats, while the console, which has none, gets
        // a usage line that ends in "<player>".
        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                MessageBuilder.ofConfig(Message.Usage)
                        .setPlaceholder("usage", this.subCommand.getFullName(getBukkitLabel(label)) + " <player>")
                        .send(sender);
            } else {
                lookupAndSendStats(sender, Either.left((Player) sender));
            }
        } else {
            lookupAndSendStats(sender, Either.right(args[0]));
        }

    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        if(args.length == 0)
            return completePlayers();
        else if(args.length == 1)
            return completePlayers(args[0]);

        return Collections.emptyList();
    }

    private static void lookupAndSendStats(CommandSender sender, Either<Player, String> playerInput) {
        // The name typed or the player's name serves as a fallback for messages and as the label
        // when storage has no username.
        final String username = playerInput.hasRight() ? playerInput.right() : playerInput.left().getName();

        // Shared by both load paths: an empty Optional means no stats exist for the given name.
        final Consumer<Optional<PlayerStats2>> onFound = statsOpt -> {
            if(!statsOpt.isPresent()){
                MessageBuilder.ofConfig(Message.NotFound_Player)
                        .setPlaceholder("player", username)
                        .send(sender);
                return;
            }

            // Stats are found by name, but the display name comes from the "bedwars:username"
            // entry stored for the player's UUID; the typed input is used only when that entry is
            // missing.
            LeaderboardEntry.acquire(statsOpt.get().getPlayerUUID(), storage -> {
                sendStatsMessage(
                        sender,
                        statsOpt.get(),
                        storage.get("bedwars:username").orElse(username)
                );
            });
        };

        // A Player's stats always exist, so that result is wrapped in Optional.of; only a name
        // lookup can produce an empty result.
        if(playerInput.hasLeft())
            PlayerStats2.load(playerInput.left(), stats -> onFound.accept(Optional.of(stats)));
        else
            PlayerStats2.findByName(playerInput.right(), onFound);
    }

    private static void sendStatsMessage(CommandSender sender, PlayerStats2 stats, String username) {
        // Only the found-path reaches here, so stats must be present; the check fails loudly if
        // that ever changes.
        Validate.notNull(stats, "stats");

        sender.sendMessage(ChatColor.DARK_AQUA + MessageBuilder.ofConfig(Message.Stats_By)
                .enablePrefix()
                .setPlaceholder("player", username)
                .done(sender) + ": ");

        // One line per registered stat set, in registry order, each with its localized name and
        // the value formatted from these stats.
        for (PlayerStatSet statSet : Registries.statSets.getValues()) {
            MessageBuilder.ofConfig(Message.Stats_Info_Entry)
                    .enablePrefix()
                    .setPlaceholder("name", statSet.getName(sender))
                    .setPlaceholder("value", statSet.getDisplayedValue(stats))
                    .send(sender);
        }
    }
}
