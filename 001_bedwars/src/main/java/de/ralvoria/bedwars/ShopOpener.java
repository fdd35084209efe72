/*
 * Opens the item shop for a player and carries out purchases made in it. The openShop overloads
 * fill in a missing layout from ShopConfig or a missing arena from the arena manager, and all of
 * them lead into the seven-argument version. That version fires PlayerOpenShopEvent and builds the
 * GUI off the main thread through ShopGuiBuilder. It then either merges the result into an already
 * open chest GUI of the same title and size, or opens the new GUI. buyItem works out a quantity,
 * collects problems through getBuyProblems and fires PlayerBuyInShopEvent; it then records
 * one-time purchases and buy group levels, takes the prices, gives the products and reopens the
 * shop with the REFRESH cause.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerBuyInShopEvent;
import de.ralvoria.bedwars.api.event.player.PlayerOpenShopEvent;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class ShopOpener {

    /**
     * Opens with a null page and leaves the layout to the per-player lookup in the page overload.
     */
    public static void openShop(final Player player, final @Nullable Arena2 arena, final ShopOpenCause cause) {
        openShop(player, arena, null, cause);
    }

    /**
     * The arena comes from the arena manager for the player and is passed on without a null check;
     * the receiving overload takes a nullable arena.
     */
    public static void openShop(final Player player, final ShopOpenCause cause) {
        openShop(player, ServiceRegistry.arenaManager.getArenaOfPlayer(player), null, cause);
    }

    /**
     * Resolves the layout per player before delegating; no GUI is built when that lookup fails.
     */
    public static void openShop(final Player player, final @Nullable Arena2 arena, final @Nullable ShopPage2 page, final ShopOpenCause cause) {
        final ShopLayout layout = ShopConfig.getLayoutFor(player);

        // On a null layout the player is told the configured layout name from
        // ShopConfig.layoutName, and the method returns without opening anything.
        if (layout == null) {
            player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: " +
                    ChatColor.RED + "\"" + ShopConfig.layoutName + "\" is not a valid shop layout. Rename it in shop.yml");
            return;
        }

        openShop(player, arena, page, layout, cause);
    }

    /**
     * The layout argument is checked for null here even though it is not annotated, so callers may
     * pass an unresolved layout.
     */
    public static void openShop(final Player player, final ShopLayout layout, final @Nullable ShopPage2 page, final ShopOpenCause cause) {
        if (layout == null) {
            player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: " +
                    ChatColor.RED + "\"" + ShopConfig.layoutName + "\" is not a valid shop layout. Rename it in shop.yml");
            return;
        }

        openShop(player, ServiceRegistry.arenaManager.getArenaOfPlayer(player), page, layout, cause);
    }

    /**
     * Same as the arena-taking page overload, except that the arena is looked up from the player.
     */
    public static void openShop(final Player player, final @Nullable ShopPage2 page, final ShopOpenCause cause) {
        final ShopLayout layout = ShopConfig.getLayoutFor(player);

        if (layout == null) {
            player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: " +
                    ChatColor.RED + "\"" + ShopConfig.layoutName + "\" is not a valid shop layout. Rename it in shop.yml");
            return;
        }

        openShop(player, ServiceRegistry.arenaManager.getArenaOfPlayer(player), page, layout, cause);
    }

    /**
     * Starts at no specific page and skips the layout null check done by the other overloads.
     */
    public static void openShop(final Player player, final ShopLayout layout, final ShopOpenCause cause) {
        openShop(player, ServiceRegistry.arenaManager.getArenaOfPlayer(player), null, layout, cause);
    }

    public static void openShop(final Player player, final @Nullable Arena2 arena,
                                final @Nullable ShopPage2 page, final ShopLayout layout, final ShopOpenCause cause) {
        openShop(player, arena, page, layout, cause, null, null);
    }

    /**
     * Every other openShop overload ends here; guiBase is non-null only when the call comes from
     * an already built shop GUI.
     */
    public static void openShop(final Player player, final @Nullable Arena2 arena,
                                final @Nullable ShopPage2 page, final ShopLayout layout, final ShopOpenCause cause,
                                final @Nullable Object data, final @Nullable ShopGuiBase guiBase) {
        // The event and the GUI builder get page.clone() rather than the passed page.
        final ShopPage2 newPage = page != null ? page.clone() : null;
        final PlayerOpenShopEvent event = new PlayerOpenShopEvent(player, arena != null ? arena.getArena() : null, layout, cause, newPage, data);

        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled())
            return;

        // Listeners may replace the layout and the layout data, so the values read back from the
        // event are used from here on.
        final ShopLayout newLayout = event.getLayout();
        final Object newData = event.getLayoutData();
        // Captured before the asynchronous build, so a player who was dead when the shop was
        // requested can be checked for having respawned later.
        final boolean ffaDead = player.isDead();
        // The team is null when there is no arena; preparePages receives it as given.
        final Team team = arena != null ? arena.getPlayerManager().getPlayerTeam(player) : null;

        // preparePages is evaluated inside the async lambda, so page cloning and icon colouring
        // also run off the main thread; the second lambda receives buildGUI's result.
        LeaderboardEntry.acquireForPlayer(player, entry -> {
            ServiceRegistry.asyncTaskRunner.runAsync(() -> ShopGuiBuilder.buildGUI(newLayout, newPage, newData, player, arena, entry, ShopGuiBuilder.preparePages(arena, player, team, newPage), cause), postProcessEvent -> {
                // buildGUI returns null when the layout handler threw while building.
                if (postProcessEvent == null)
                    return;

                // The player may have left the arena while the GUI was being built; in that case
                // nothing opens.
                if (arena != null && !arena.getPlayerManager().containsPlayer(player))
                    return;

                // If the player was dead at request time and has respawned in the meantime, the
                // built GUI is dropped.
                if (ffaDead && !player.isDead())
                    return;

                // Listeners of the post-process event may change the GUI or set it to null, and a
                // null GUI cancels the opening.
                Bukkit.getPluginManager().callEvent(postProcessEvent);

                if (postProcessEvent.getGUI() == null)
                    return;

                // If the current opened GUI is of the same layout
                // then dont just switch out, do this dynamically
                if (guiBase != null && postProcessEvent.getGUI() instanceof  ChestGUI) {
                    // Only for calls coming from an existing shop GUI: the GUI the player
                    // currently has open is looked up to see whether it can be reused.
                    final GUI openGUI = ServiceRegistry.playerMetadata.get(player, PlayerAction.MetadataKey.OPEN_GUI);

                    if (openGUI instanceof ChestGUI) {
                        //noinspection DuplicatedCode
                        final ChestGUI cOpenGUI = (ChestGUI) openGUI;
                        final ChestGUI cNewGUI = (ChestGUI) postProcessEvent.getGUI();

                        // are equal?
                        if (!(!cOpenGUI.getTitle().equals(cNewGUI.getTitle()) || (cOpenGUI.getSize() != cNewGUI.getSize()) )) {
                            // The merge and the inventory update run on the main thread, and the
                            // return skips both the sound and a fresh open.
                            Scheduler.runOnMainThread(() -> {
                                cOpenGUI.mergeFrom(cNewGUI, true);
                                player.updateInventory();
                            });
                            return;
                        }
                    }
                }

                // Initial causes play the open sound; page changes and refreshes play the click
                // sound.
                if (cause.isInitial())
                    SoundEffects.VILLAGERSHOP_OPEN.play(player);
                else
                    SoundEffects.VILLAGERSHOP_CLICK_PAGE.play(player);

                postProcessEvent.getGUI().open(player);
            });
        });
    }

    /**
     * Returns the fired event so callers can read its problems and multiplier.
     */
    public static PlayerBuyInShopEvent buyItem(
            final @Nullable Arena2 arena,
            final Player player,
            final ShopItem2 item,
            final boolean spawnCopy,
            final @Nullable Integer clickedSlot,
            final ShopOpenCause cause,
            final boolean executeActions,
            final @Nullable ItemStack[] givenItems,
            final @Nullable ShopPage page,
            final @Nullable ShopLayout layout,
            final @Nullable Object data,
            final @Nullable ShopGuiBase guiBase) {
        // get the original item
        final ShopItem2 originalItem = item.getOriginal();
        // Worked example: if the player can afford 3 and caps multiply is 4, a spawnCopy click
        // gives min(3, 4) = 3, while a normal click gives min(3, 1) = 1; if nothing is affordable
        // the result is 0, which getBuyProblems reports as NOT_ENOUGH_ITEMS.
        final int multiplier = Math.min(
        		  originalItem.calcPurchasableQuantity(player, givenItems),
                spawnCopy ? originalItem.getCapsMultiply() : 1
        );
        // The clone is passed only when the clicked item is one, the slot becomes -1 when none was
        // clicked, and the problems are computed from the multiplier as it was before the event.
        final PlayerBuyInShopEvent event = new PlayerBuyInShopEvent(player, arena != null ? arena.getArena() : null, originalItem, item.isClone() ? item : null, cause, spawnCopy, clickedSlot != null ? clickedSlot : -1, multiplier, getBuyProblems(arena, player, originalItem, multiplier), true, true);

        // call event
        Bukkit.getPluginManager().callEvent(event);

        // Save for later, because the event is able to modify this
        final int finalMultiplier = event.getMultiplier(); // use this multiplier instead of calculate new because calculation could differ

        // has problems?
        if (!event.getProblems().isEmpty()) {
            // Only the first problem is notified, so the order in getBuyProblems decides which
            // message the player sees; an exception there is printed and the event is still
            // returned.
            try {
                event.getProblems().get(0).handleNotification(event);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return event;
        }

        ArenaPlayersHandler.PlayerRecord record = arena != null ? arena.getPlayerManager().getRecord(player) : null;

        // a record without a team is treated as no record
        if (record != null && record.getTeam() == null)
            record = null;

        // get buy group
        final BuyGroupImpl buyGroup = originalItem.getBuyGroupImpl();
        // This level is stored even when executeActions is false or the multiplier ended up as 0.
        final int buyGroupLvl = originalItem.getBuyGroupLevel();

        // Play "bling"-sound
        SoundEffects.VILLAGERSHOP_BUYSUCCESS.play(player);

        // This is modified even if the actions should not be executed
        if (record != null) {
            // Set.add returns true only on the first purchase, so lower-level entries of the same
            // buy group are pruned just once; for example, buying level 3 removes the level 1 and
            // 2 items and keeps level 3 and above.
            if (originalItem.isOneTimePurchase() || originalItem.isKeptOnDeath()) {
                final Set<ShopItem2> oneTimePurchaseItems = record.getOneTimePurchaseBoughtItems();

                if (oneTimePurchaseItems.add(originalItem)) {
                    if (buyGroup != null) {
                        // Remove all items from lower buy group levels
                        for (Map.Entry<Integer, List<ShopItem2>> entry : buyGroup.levelItems.entrySet()) {
                            if (entry.getKey() >= buyGroupLvl) // don't remove items with current level of buy more
                                continue;

                            entry.getValue().forEach(oneTimePurchaseItems::remove);
                        }
                    }
                }
            }
        }

        // modify buy group level
        if (buyGroup != null && arena != null) {
            // The stored level is what getBuyProblems compares against, which blocks buying the
            // same or a lower level again.
            final Map<BuyGroupImpl, Integer> map = arena.getBuyGroupLevels(player);

            map.put(buyGroup, buyGroupLvl);
        }

        // apply the purchase
        if (executeActions && finalMultiplier >= 1) {
            // take payments
            if (event.isTakingPayments()) {
                // Example: a price of 4 iron bought at multiplier 2 adds 8 to this total, and the
                // totals of all prices are summed.
                int totalResourceSpentAmount = 0;

                for (Price price : originalItem.prices) {
                    price.take(player, finalMultiplier, givenItems);

                    totalResourceSpentAmount += price.getAmount(player) * finalMultiplier;
                }

                if (record != null) {
                    // Increase statistic
                    // The achievement check uses the cumulative total, so it fires on every
                    // purchase once 200 is reached; earn() is called repeatedly.
                    record.setShopResourcesSpentAmount(record.getShopResourcesSpentAmount() + totalResourceSpentAmount);

                    // Give the achievement once 200 resources have been spent in the shop
                    if (record.getShopResourcesSpentAmount() >= 200)
                        PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.SPEND_200_RESOURCES));
                }
            }

            // give products
            if (event.isGivingProducts()) {
                // Outside an arena the team and the arena are both passed as null.
                final Team team = arena != null ? arena.getPlayerManager().getPlayerTeam(player) : null;

                for (AbstractShopProduct product : originalItem.products) // teamArg can be null, but this is fine
                    product.give(player, team, arena != null ? arena.getArena() : null, finalMultiplier, clickedSlot);
            }
        }

        // achievement
        if (arena != null && DefaultShopConfig.opBow != null && DefaultShopConfig.opBow == originalItem) {
            // Compared by identity with the configured bow object, so a clone only counts through
            // getOriginal().
            PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.OP_BOW));
        }

        // refresh
        if (layout != null && player.getOpenInventory().getType() != InventoryType.MERCHANT)
            openShop(player, arena, (ShopPage2) page, layout, ShopOpenCause.REFRESH, data, guiBase);

        // The refresh above reopens the current page with the REFRESH cause and is skipped while a
        // villager trade window is open.
        return event;
    }

    /**
     * Collects every problem that applies rather than stopping at the first; the order of the
     * checks decides which one buyItem reports.
     */
    private static List<PlayerBuyInShopEvent.Problem> getBuyProblems(final @Nullable Arena2 arena, final Player player, final ShopItem2 item, final int multiplier) {
        ArenaPlayersHandler.PlayerRecord record = arena != null ? arena.getPlayerManager().getRecord(player) : null;

        // a record without a team is treated as no record
        if (record != null && record.getTeam() == null)
            record = null;

        final List<PlayerBuyInShopEvent.Problem> problems = new ArrayList<>(4);

        // Block purchases outside of running arenas
        if (Config2.block_purchases_outside_running_arenas && arena == null)
            problems.add(PlayerBuyInShopEvent.DefaultProblem.NOT_IN_RUNNING_ARENA.get());

        // no permissions
        if (!item.hasBuyPermission(player))
            problems.add(PlayerBuyInShopEvent.DefaultProblem.INSUFFICIENT_PERMISSIONS.get());

        // onetimepurchase items
        if (item.isOneTimePurchase() && record != null && record.getOneTimePurchaseBoughtItems() != null) {
            for (ShopItem2 boughtItem : record.getOneTimePurchaseBoughtItems()) {
                // Originals are compared so that different clones of the same shop item still
                // count as already bought.
                if (boughtItem.getOriginal() == item.getOriginal()) {
                    problems.add(PlayerBuyInShopEvent.DefaultProblem.ONETIMEPURCHASE.get());
                    break;
                }
            }
        }

        // buy group
        if (item.getBuyGroupImpl() != null && arena != null) {
            final Map<BuyGroupImpl, Integer> map = arena.getBuyGroupLevels(player);
            // With no stored level the default is one below the group's lowest level, so the
            // lowest level itself can always be bought first.
            final int lvl = map.getOrDefault(item.getBuyGroupImpl(), item.getBuyGroupImpl().getLowestLevel() - 1);

            // Example: lowest level 1 and nothing stored gives 0, so level 1 passes (1 <= 0 is
            // false); once 1 is stored, level 1 is blocked and level 2 passes.
            if (item.getBuyGroupLevel() <= lvl)
                problems.add(PlayerBuyInShopEvent.DefaultProblem.BUYGROUP.get());
        }

        // Block purchases when inventory is full
        if (Config2.block_purchases_when_inventory_full &&
                !hasInventorySpace(arena, player, item.products, multiplier))
            problems.add(PlayerBuyInShopEvent.DefaultProblem.NO_INVENTORY_SPACE.get());

        // check can buy at all
        if (multiplier == 0)
            problems.add(PlayerBuyInShopEvent.DefaultProblem.NOT_ENOUGH_ITEMS.get());

        return problems;
    }

    /**
     * Returns true at once for an item without products.
     */
    private static boolean hasInventorySpace(final @Nullable Arena2 arena, final Player player, final List<AbstractShopProduct> products, final int multiplier) {
        if (products.isEmpty())
            return true;

        // Auto-wear products are left out; the items the other products would give at this
        // multiplier are flattened into one iterator for the space check.
        return BukkitLookup.hasSpaceFor(
                player,
                products.stream()
                        .filter(p -> !p.isAutoWear())
                        .map(p ->
                                        p.getGivingItems(
                                        player,
                                        arena != null ? arena.getPlayerManager().getPlayerTeam(player) : null,
                                        arena != null ? arena.getArena() : null,
                                        multiplier
                                )
                        )
                        .flatMap(Arrays::stream)
                        .iterator()
        );
    }
}
