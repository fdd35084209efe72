/*
 * Looks up one player by UUID or by name and shows the player's stats, game stats, leaderboard
 * entry properties and earned achievements. The three data sets load in parallel through
 * callbacks, and a shared countdown passes them to the display once all three have arrived. A
 * player sender gets a chest menu, opened on the main thread, with one item per category; each
 * item opens a sub-menu of entries. Any other sender gets the same data as chat lines. Both views
 * also show how long the loading took.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDataCommand extends SubCommand2 {

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {

        if(args.length < 1){
            MessageBuilder.ofConfig(Message.Usage).setPlaceholder("usage", label).send(sender);
            return;
        }

        // Text in UUID form is used directly. Anything else is resolved by name first, which can
        // end in the not-found message before any data loads.
        if(NumberFormatter.isUuid(args[0])){
            showPlayerData(sender, UUID.fromString(args[0]));
        } else{
            PlayerStats2.findByName(args[0], match -> {

                if(!match.isPresent())
                    MessageBuilder.ofConfig(Message.PlayerData_NotFound).setPlaceholder("target", args[0]).send(sender);
                else
                    showPlayerData(sender, match.get().getPlayerUUID());
            });

        }
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        // With no argument, all player names are suggested; while the first argument is being
        // typed, the partial text is passed to completePlayers.
        if(args.length == 0)
            return completePlayers();
        else if(args.length == 1)
            return completePlayers(args[0]);

        return Collections.emptyList();
    }

    /**
     * Loads stats, properties and achievements for the UUID at the same time and waits for all
     * three callbacks. pending starts at 3, and the callback that brings it to 0 picks the view.
     * The time elapsed since startTime therefore covers the slowest of the three loads.
     */
    private void showPlayerData(CommandSender sender, UUID uuid){
        final long startTime = System.currentTimeMillis();
        final AtomicInteger pending = new AtomicInteger(3);
        final AtomicReference<PlayerStats2> statsRef = new AtomicReference<>();
        final AtomicReference<LeaderboardEntry> propertiesRef = new AtomicReference<>();
        final AtomicReference<PlayerAchievements> achievementsRef = new AtomicReference<>();

        final Runnable check = () -> {
            if(pending.decrementAndGet() != 0)
                return;

            if(sender instanceof Player){
                // The menu work is moved to the main thread, where Bukkit expects inventory
                // actions; chat lines are sent from whichever thread ran the last callback.
                Scheduler.runOnMainThread(() -> openPlayerDataGui((Player) sender, statsRef.get(), propertiesRef.get(), achievementsRef.get(), System.currentTimeMillis() - startTime));
            } else{
                sendPlayerData(sender, statsRef.get(), propertiesRef.get(), achievementsRef.get(), System.currentTimeMillis() - startTime);
            }
        };

        PlayerStats2.load(uuid, data -> {

            statsRef.set(data);
            check.run();
        });

        LeaderboardEntry.acquire(uuid, data -> {

            propertiesRef.set(data);
            check.run();
        });

        PlayerAchievements.acquire(uuid, data -> {
            achievementsRef.set(data);
            check.run();
        });
    }

    /**
     * Builds four text blocks and sends them under a UUID header and the fetch time in seconds,
     * for example 1234 ms as "1.234s".
     */
    private void sendPlayerData(CommandSender sender, PlayerStats2 stats, LeaderboardEntry properties, PlayerAchievements achievements, long fetchTime) {
        // The player counts as unknown only when all three data sets are empty; one non-empty set
        // is enough to print everything.
        final boolean notFound = stats.entrySet().isEmpty() && properties.getStoredKeys().isEmpty() && achievements.getEarnedIds().isEmpty();

        if(notFound){
            MessageBuilder.ofConfig(Message.PlayerData_NotFound).setPlaceholder("target", stats.getPlayerUUID()).send(sender);
            return;
        }

        final AtomicBoolean colorSwitcher = new AtomicBoolean();
        // Achievement ids are sorted ignoring case and alternate colors on one line. getAndSet
        // returns the old flag, so the first id is white, the second gray and the third white
        // again.
        String achievementInfo = String.join(" ", achievements.getEarnedIds()
                .stream()
                .sorted(Comparator.comparing(String::toLowerCase))
                .map(id -> (colorSwitcher.getAndSet(!colorSwitcher.get()) ? ChatColor.GRAY : ChatColor.WHITE) + id)
                .toArray(String[]::new));

        String statsInfo = String
                .join("\n",
                        stats
                                .entrySet()
                                .stream()
                                .map(entry -> ChatColor.GRAY + entry.getKey() + ": " + ChatColor.WHITE + entry.getValue())
                                .toArray(String[]::new));

        // Game stats come from getGameStats() rather than the top-level entry set.
        final String gameStatsInfo = String
                .join("\n",
                        stats
                                .getGameStats()
                                .entrySet()
                                .stream()
                                .map(entry -> ChatColor.GRAY + entry.getKey() + ": " + ChatColor.WHITE + entry.getValue())
                                .toArray(String[]::new));

        String propertyInfo = String
                .join("\n",
                        properties
                                .getStoredKeys()
                                .stream()
                                .map(key -> {
                                    // shorten string
                                    final int limit = 30;

                                    // A key without a value is printed as the text "null".
                                    String value = properties.get(key).orElse("null");

                                    // Values longer than 42 characters (limit plus 12) are cut to
                                    // 30, with a note of what was dropped. A 50-character value
                                    // shows its first 30 characters plus " (+ 20 chars)", while a
                                    // 40-character value stays whole.
                                    if(value.length() > (1 * limit) + 12)
                                        value = value.substring(0, limit) + " (+ " + (value.length() - limit) + " chars)";

                                    return ChatColor.GRAY + key + ": " + ChatColor.WHITE + value;
                                })
                                .toArray(String[]::new));

        // Empty achievement, stats and property blocks are replaced by the configured none message
        // in red.
        if(achievementInfo.isEmpty())
            achievementInfo = ChatColor.RED + MessageBuilder.ofConfig(Message.None).done(sender);

        if(statsInfo.isEmpty())
            statsInfo = ChatColor.RED + MessageBuilder.ofConfig(Message.None).done(sender);

        if(propertyInfo.isEmpty())
            propertyInfo = ChatColor.RED + MessageBuilder.ofConfig(Message.None).done(sender);

        // send info
        sender.sendMessage("" + ChatColor.GOLD + ChatColor.BOLD + "UUID: " + stats.getPlayerUUID());
        sender.sendMessage(ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_FetchTime).done(sender) + ChatColor.WHITE + fetchTime / 1000D + "s");
        sender.sendMessage(ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_EarnedAchievements).done(sender) + ":");
        sender.sendMessage(achievementInfo);
        sender.sendMessage(ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_Stats).done(sender) + ":");
        sender.sendMessage(statsInfo);
        sender.sendMessage(ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_Game_Stats).done(sender) + ":");
        sender.sendMessage(gameStatsInfo);
        sender.sendMessage(ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_Properties).done(sender) + ":");
        sender.sendMessage(propertyInfo);
    }

    /**
     * Builds a one-row chest menu titled with the stored username. It holds a book with the name,
     * UUID and fetch time, then four category items that each open a sub-menu when clicked.
     */
    private void openPlayerDataGui(Player player, PlayerStats2 stats, LeaderboardEntry properties, PlayerAchievements achievements, long fetchTime) {
        // Falls back to "Username unknown" when the bedwars:username property is not stored.
        final String name = properties.get("bedwars:username").orElse("Username unknown");
        final ChestGUI gui = new ChestGUI(1, name);

        // Builds and opens a one-row sub-menu with the given title. Its first two slots hold an
        // arrow that reopens the main menu and a blank pane. consumerFunc then receives a sink
        // that adds one paper item per key and value pair, and a barrier with the none message is
        // added if the sink is never called.
        final BiConsumer<String, Consumer<Consumer<Pair<String, String>>>> createGUI = (title, consumerFunc) -> {
            final ChestGUI subGui = new ChestGUI(1, title);

            subGui.addItem(ItemUtils.hideAttributes(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW), ChatColor.YELLOW + MessageBuilder.ofConfig(Message.SetupGUI_GoBack).done(player))), (p, action, slot) -> gui.open(player));
            subGui.addItem(ItemUtils.hideAttributes(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE), " ")));

            // Counts the pairs fed in, so an empty category can be detected afterwards.
            AtomicInteger count = new AtomicInteger();

            consumerFunc.accept(kv -> {

                subGui.addItem(ItemUtils.hideAttributes(ItemUtils.setLore(
                        ItemUtils.setDisplayName(
                            ItemFactory.create(MaterialMapping.PAPER),
                            ChatColor.GRAY + kv.getKey()
                        ),
                        NumberFormatter.wrapLines(new String[] { kv.getValue() }, ChatColor.WHITE)
                )));

                count.incrementAndGet();
            });

            if(count.get() == 0)
                subGui.addItem(ItemUtils.hideAttributes(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BARRIER), ChatColor.RED + MessageBuilder.ofConfig(Message.None).done(player))));

            subGui.open(player);
        };

        // Added without a click action.
        gui.addItem(ItemUtils.hideAttributes(ItemUtils.setLore(
                ItemUtils.setDisplayName(
                    ItemFactory.create(MaterialMapping.BOOK),
                    ChatColor.YELLOW + "Name: " + ChatColor.WHITE + name
                ),
                new String[] {
                    ChatColor.YELLOW + "UUID: " + ChatColor.WHITE + stats.getPlayerUUID().toString(),
                    ChatColor.YELLOW + "Fetch time: " + ChatColor.WHITE + fetchTime / 1000D + "s"
                }
        )));

        ItemStack item = ItemUtils.hideAttributes(ItemUtils.setDisplayName(
                ItemFactory.create(MaterialMapping.GOLD_INGOT),
                ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_EarnedAchievements).done(player)
        ));

        // The stack size shows the number of entries, raised to 1 when there are none: 0
        // achievements still give a single gold ingot.
        item.setAmount(Math.max(1, achievements.getEarnedIds().size()));

        gui.addItem(
                item,
                (p, action, slot) -> createGUI.accept(MessageBuilder.ofConfig(Message.PlayerData_Info_EarnedAchievements).done(player), list -> {

                    // Each achievement is listed with its earn date converted to the server's
                    // default time zone and formatted as ISO-8601 with offset.
                    for (Map.Entry<String, OffsetDateTime> entry : achievements.getEarnDates().entrySet())
                        list.accept(
                                new Pair<>(
                                        entry.getKey(),
                                        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                                            entry.getValue().atZoneSameInstant(ZoneId.systemDefault())
                                        )
                                ));
                })
        );

        item = ItemUtils.hideAttributes(ItemUtils.setDisplayName(
                ItemFactory.create(MaterialMapping.IRON_SWORD),
                ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_Stats).done(player)
        ));

        item.setAmount(Math.max(1, stats.entrySet().size()));

        gui.addItem(
                item,
                (p, action, slot) -> createGUI.accept(MessageBuilder.ofConfig(Message.PlayerData_Info_Stats).done(player), list -> {
                    for (Map.Entry<String, Number> entry : stats.entrySet())
                        list.accept(new Pair<>(entry.getKey(), entry.getValue().toString()));
                })
        );

        item = ItemUtils.hideAttributes(ItemUtils.setDisplayName(
                ItemFactory.create(MaterialMapping.DIAMOND_SWORD),
                ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_Game_Stats).done(player)
        ));

        // Uses the same stack-size rule, here counting the map returned by getGameStats().
        item.setAmount(Math.max(1, stats.getGameStats().entrySet().size()));

        gui.addItem(
                item,
                (p, action, slot) -> createGUI.accept(MessageBuilder.ofConfig(Message.PlayerData_Info_Game_Stats).done(player), list -> {
                    for (Map.Entry<String, Number> entry : stats.getGameStats().entrySet())
                        list.accept(new Pair<>(entry.getKey(), entry.getValue().toString()));
                })
        );

        item = ItemUtils.hideAttributes(ItemUtils.setDisplayName(
                ItemFactory.create(MaterialMapping.REDSTONE),
                ChatColor.YELLOW + MessageBuilder.ofConfig(Message.PlayerData_Info_Properties).done(player)
        ));

        item.setAmount(Math.max(1, properties.getStoredKeys().size()));

        gui.addItem(
                item,
                (p, action, slot) -> createGUI.accept(MessageBuilder.ofConfig(Message.PlayerData_Info_Properties).done(player), list -> {
                    for (String key : properties.getStoredKeys())
                        list.accept(new Pair<>(key, properties.get(key).orElse("???")));
                })
        );

        gui.open(player);
    }
}
