package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.event.ShopGUIPostProcessEvent;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.shop.price.ItemShopPrice;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

class ShopGuiBuilder {

    static ShopGUIPostProcessEvent buildGUI(final ShopLayout layout,
                                     final @Nullable ShopPage page,
                                     final @Nullable Object data,
                                     final Player player,
                                     final @Nullable Arena2 arena,
                                     final PlayerProperties entry,
                                     final List<ShopPage> pages,
                                     final ShopOpenCause cause) {
        // Used to map villager-offers to bedwars items
        final Map<VillagerOffer, ShopItem> offerToItem = new IdentityHashMap<>(0);
        // The context's callbacks capture this build's page, data and cause, so every click
        // reopens or buys relative to the state the GUI was built with.
        final ShopGuiBase api = new ShopGuiBase(layout, player, arena != null ? arena.getArena() : null, entry, pages, data, page) {

            @Override
            public void refresh() {
                // Scheduled rather than called directly. It passes itself as the context, so an
                // open chest GUI of the same title and size is merged instead of replaced.
                Bukkit.getScheduler().runTask(MBedwars.instance, () ->
                        ShopOpener.openShop(player, arena, (ShopPage2) getOpenPage(), layout, ShopOpenCause.CHANGE_PAGE, data, this));
            }

            @Override
            public GUIItem build(final ShopItem item) {
                final ShopGuiBase self = this;

                return new GUIItem(item.getIcon(), new ClickListener() {
                    @Override
                    public void onClick(final Player player, final boolean left, final boolean right) {
                        applyClick(player, right, null);
                    }

                    @Override
                    public void onNumClick(final Player player, final int numberKey) {
                        // Number keys are 1-based, so key 1 maps to hotbar slot 0.
                        applyClick(player, false, numberKey-1);
                    }

                    void applyClick(final Player player, boolean right, @Nullable Integer clickedSlot) {

                        // Icon lore is cleared and the name is reset before buying. Whether this
                        // touches the shown item depends on getIcon returning a copy.
                        final ItemStack icon = item.getIcon();

                        ItemUtils.setLore(icon, new String[0]);
                        ItemUtils.setDisplayName(icon, ChatColor.WHITE + item.getName());

                        ShopOpener.buyItem(arena, player, (ShopItem2) item, right, clickedSlot, cause, true, null, page, layout, data, self);
                    }
                });
            }

            @Override
            public GUIItem build(final ShopPage clickedPage, final Object clickedData) {
                return new GUIItem(clickedPage.getIcon(), (player, left, right) -> {
                    // Clicking the page that is already open with equal data does nothing. A null
                    // and a non-null value count as different.
                    if (page != null && clickedPage.getName().equals(page.getName()) &&
                        !(clickedData != null ?
                                data == null ||
                                !clickedData.equals(data)
                                :
                                data != null))
                        return;

                    ShopOpener.openShop(player, arena, (ShopPage2) clickedPage, layout, ShopOpenCause.CHANGE_PAGE, clickedData, this);
                }, clickedPage);
            }

            @Override
            public VillagerOffer buildOffer(final ShopItem item) {
                final ItemStack icon = item.getIcon();
                final ItemMeta meta = icon.getItemMeta();

                final UUID offerId = VillagerOffer.getNextId();
                // The offer id is stored in the item tag as two longs (most and least significant
                // bits) so the trade can be traced back to this offer.
                final IntArrayTag2 offerTag = new IntArrayTag2(
                        offerId.getMostSignificantBits(),
                        offerId.getLeastSignificantBits());

                ServerVersion.getNms().setMetaData(meta, "offer-id", offerTag);

                icon.setItemMeta(meta);

                final List<ItemStack> priceStacks = item.getPrices().stream()
                        .filter(p -> p instanceof ItemShopPrice)
                        .flatMap(p -> Arrays.stream(((ItemShopPrice) p).getItemStacks()))
                        .collect(Collectors.toList());

                final VillagerOffer offer;

                // Offers without item prices still need an input stack, so a barrier is shown
                // instead.
                if (priceStacks.isEmpty())
                    offer = new VillagerOffer(icon, new ItemStack(Material.BARRIER));
                else
                    offer = new VillagerOffer(icon, priceStacks);

                // An identity map is used because offers are matched by instance, not by equality.
                offerToItem.put(offer, item);

                return offer;
            }

            @Override
            public GUIItem buildHome(final ItemStack icon) {
                return new GUIItem(icon, (player, left, right) -> {
                    // The home button only reopens the shop when a specific page or data is shown;
                    // on the home view it does nothing.
                    if (null != page || null != data)
                        ShopOpener.openShop(player, arena, null, layout, ShopOpenCause.CHANGE_PAGE, null, this);
                });
            }
        };
        final GUI gui;

        try {
            // A failing layout handler is logged and yields null, which the caller treats as
            // nothing to open.
            gui = layout.getHandler().build(api);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        // register trade listener (used only for villager layout)
        if (!offerToItem.isEmpty() && (gui instanceof VillagerGUI)) {
            final VillagerGUI villagerGUI = (VillagerGUI) gui;

            villagerGUI.registerTradeListener(event -> {
                // The vanilla trade is always cancelled; the purchase goes through buyItem, which
                // takes the payment from the given stacks.
                event.setCancelled(true);

                final ShopItem item = offerToItem.get(event.getOffer());

                if (item != null) {
                    final ItemStack[] givenItems = new ItemStack[] {
                            event.getFirstGivenPrice(),
                            event.getSecondGivenPrice() != null ? event.getSecondGivenPrice() : null
                    };

                    ShopOpener.buyItem(arena, player, (ShopItem2) item, event.isShiftClick(), null, cause, true, givenItems, page, layout, data, api);

                    // buyItem changes givenItems while taking payment, so the remaining input
                    // stacks are written back to the trade slots.
                    event.getInventory().setItem(0, givenItems[0]);
                    event.getInventory().setItem(1, givenItems[1]);
                }
            });
        }

        // build additional slot overrides
        if (gui instanceof ClickableGUI) {
            final ClickableGUI cgui = (ClickableGUI) gui;
            final List<Pair<GUIItem, Integer>> slotFixes = new ArrayList<>(0);

            for (int slot = 0; slot < cgui.getSize(); slot++) {
                GUIItem guiItem = cgui.getItem(slot);

                // skip empty slots and items without an attachment
                if (guiItem == null || guiItem.getAttachement() == null)
                    continue;

                // Extract ItemStack from ShopItem or ShopPage
                ItemStack itemstack = null;
                int type = -1;

                if (guiItem.getAttachement() instanceof ShopItem) {
                    // The lore is taken from the original item or the page template, because the
                    // prepared clones had their lore cleared.
                    itemstack = ((ShopItem) guiItem.getAttachement()).getOriginal().getIcon();
                    type = 0;
                } else if (guiItem.getAttachement() instanceof ShopPage) {
                    itemstack = ((ShopPage2) guiItem.getAttachement()).getOriginalPage().getIcon();
                    type = 1;
                }

                // Copy over lore from extracted ItemStack if it could be extracted
                if (itemstack != null) {
                    final ItemMeta itemMeta = itemstack.getItemMeta();

                    if (itemMeta != null) {
                        final List<String> contents = itemMeta.getLore();

                        if (contents != null) {
                            final ItemStack shownIcon = guiItem.getItem();
                            final ItemMeta shownItemMeta = shownIcon.getItemMeta();

                            //noinspection ConstantConditions
                            shownItemMeta.setLore(contents);
                            shownIcon.setItemMeta(shownItemMeta);

                            // Create a new gui item so the original one does not get changed
                            guiItem = new GUIItem(shownIcon, guiItem.getListener(), guiItem.getAttachement());

                            cgui.setItem(guiItem, slot);
                        }
                    }
                }

                // Get the force slot
                Integer forceSlot = null;

                if (type == 0)
                    forceSlot = ((ShopItem) guiItem.getAttachement()).getForceSlot();
                else if (type == 1)
                    forceSlot = ((ShopPage) guiItem.getAttachement()).getForceSlot();

                // If the item has a force slot (aka the slot that it should/must have)
                // delete it from the currently slot and register it as pending item
                // so it gets force-set later (so if multiple want to occupy the very same slot,
                // they don't push each other away)
                if (forceSlot != null) {
                    // Forced items are removed from their slot first and placed afterwards in one
                    // pass, so several items aiming at one slot do not displace each other.
                    cgui.setItem((GUIItem) null, slot);
                    slotFixes.add(new Pair<>(guiItem, forceSlot));
                }
            }

            // set the fixed slot items
            applySlotFixes(cgui, slotFixes);
        }

        return new ShopGUIPostProcessEvent(player, layout, page, gui);
    }

    /**
     * Puts each item into the slot it is forced to. An item that stood there without being forced
     * itself moves to the first free slot; of several items forced into one slot, the last wins.
     */
    private static void applySlotFixes(final ClickableGUI gui, final List<Pair<GUIItem, Integer>> slotFixes) {
        final List<GUIItem> displaced = new ArrayList<>(0);
        final List<GUIItem> forced = slotFixes.stream().map(Pair::getKey).collect(Collectors.toList());

        for (final Pair<GUIItem, Integer> fix : slotFixes) {
            final int slot = fix.getValue();

            if (slot < 0 || slot >= gui.getSize())
                continue;

            final GUIItem previous = gui.getItem(slot);

            if (previous != null && !forced.contains(previous))
                displaced.add(previous);

            gui.setItem(fix.getKey(), slot);
        }

        for (final GUIItem item : displaced) {
            for (int slot = 0; slot < gui.getSize(); slot++) {
                if (gui.getItem(slot) == null) {
                    gui.setItem(item, slot);
                    break;
                }
            }
        }
    }

    /** Duplicates all pages and adjusts them to the team **/
    static List<ShopPage> preparePages(final Arena2 arena, final Player player, final Team team, final @Nullable ShopPage newPage) {
        // Pages whose restriction fails for this arena are skipped. This calls arena.getArena()
        // without a null check, so a restricted page with a null arena would throw.
        final List<ShopPage> out = new ArrayList<>(Registries.shopPages.size());

        // Make sure newPage is a clone
        final ShopPage finalNewPage =
                newPage != null && !newPage.isClone() ? ((ShopPage2) newPage).clone() : newPage;

        // Duplicate all valid pages
        for (final ShopPage2 page : Registries.shopPages.getValues()) {
            // Is this page restricted?
            final ArenaConditionGroup restriction = page.getRestriction();

            if (restriction != null && !restriction.check(arena.getArena()))
                continue;

            // Check if this page is the one the player requested to see
            // if yes, don't clone the current page, so we can keep the items that
            // were edited from the disable-items rule
            final ShopPage2 finalPage = finalNewPage != null && finalNewPage.getOriginal() == page
                    ? (ShopPage2) finalNewPage
                    : (
                            // only clone the page if necessary
                            !page.isClone() ? page.clone() : page
                    );

            // Set the pages' cloned icons team-specific for later/here.
            // Because if it gets modified multiple times, it (at least the color) may get
            // ruined.
            {
                // Icons are set only on clones, so dyeing once per team does not accumulate colour
                // changes on the shared originals.
                ItemStack icon = finalPage.getIcon();

                // custom display name?
                if (!finalPage.getDisplayName().isEmpty())
                    icon = ItemUtils.setDisplayName(finalPage.getIcon(),
                            ChatColor.WHITE + finalPage.getDisplayName());

                // dye?
                if (Config2.dye_block)
                    icon = ItemUtils.applyTeamColor(icon, team);

                // clear lore
                icon = ItemUtils.setLore(icon, new String[0]);

                // hide attributes and set icon
                finalPage.setIcon(ItemUtils.hideAttributes(icon));
            }

            // register the cloned page
            out.add(finalPage);

            // Set the items' cloned icons team-specific for later/here.
            // The event only sees the clones, so changes to originals
            // must be avoided.
            for (final Iterator<ShopItem2> it = finalPage.items.iterator(); it.hasNext(); ) {
                final ShopItem2 item = it.next();

                // items of a buy group at level 0 are not shown
                if (item.getBuyGroupImpl() != null && item.getBuyGroupLevel() == 0) {
                    // Level 0 items of a buy group are removed from the cloned page's list only;
                    // the original page keeps them.
                    it.remove();
                    continue;
                }

                ItemStack icon = item.getIcon();

                // custom display name?
                final String displayName = item.getDisplayName(player);

                // An empty display name keeps the icon's own name.
                if (!displayName.isEmpty())
                    icon = ItemUtils.setDisplayName(item.getIcon(), ChatColor.WHITE + displayName);

                // dye?
                if (Config2.dye_block)
                    icon = ItemUtils.applyTeamColor(icon, team);

                item.setIcon(icon);
            }
        }

        return out;
    }
}
