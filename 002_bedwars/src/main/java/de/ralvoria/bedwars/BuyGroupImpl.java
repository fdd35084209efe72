package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.shop.ShopItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BuyGroupImpl implements BuyGroup, Cloneable {

    private final String name;
    /**
     * LinkedHashMap keeps insertion order. getLowestLevel depends on the lowest level being put
     * first.
     */
    public Map<Integer, List<ShopItem2>> levelItems;

    private boolean stacked = false;

    private BuyGroupImpl original;

    public BuyGroupImpl(final String name) {
        this.levelItems = new LinkedHashMap<>();

        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Set<Integer> getLevels() {
        return this.levelItems.keySet();
    }

    @Override
    public int getLowestLevel() {
        // Throws NoSuchElementException when there are no levels.
        return this.levelItems.keySet().iterator().next();
    }

    /**
     * The highest level that has an entry; throws NoSuchElementException when there are no levels.
     */
    public int getHighestLevel() {
        return this.levelItems.keySet().stream()
                .mapToInt(Integer::intValue)
                .max()
                .getAsInt();
    }

    @Override
    public Collection<? extends ShopItem> getItems(final int level) {
        // Returns null for a level that has no entry.
        return this.levelItems.get(level);
    }

    /**
     * Fills the levels with the items of the shop pages that belong to this group, lowest level
     * first, items in page order. Levels that were announced but have no item stay, empty. To be
     * called once all pages are read.
     */
    public void refresh() {
        final Map<Integer, List<ShopItem2>> levels = new TreeMap<>();

        for (Integer level : this.levelItems.keySet())
            levels.put(level, new ArrayList<>());

        for (ShopPage2 page : Registries.shopPages.getValues()) {
            for (ShopItem2 item : page.items) {
                if (item.getBuyGroupImpl() == null || item.getBuyGroupImpl().getOriginal() != this)
                    continue;

                levels.computeIfAbsent(item.getBuyGroupLevel(), level -> new ArrayList<>()).add(item);
            }
        }

        // the map is shared with the clones, so it is refilled rather than replaced
        this.levelItems.clear();
        this.levelItems.putAll(levels);
    }

    @Override
    public boolean isClone() {
        return this.original != null;
    }

    @Override
    public BuyGroupImpl getOriginal() {
        // Recurses up to the root. clone() always links to the root, so the chain stays one deep.
        return this.original != null ? this.original.getOriginal() : this;
    }

    @Override
    public BuyGroupImpl clone() {
        try {
            // A shallow copy, so the clone shares the levelItems map with its original.
            final BuyGroupImpl clone = (BuyGroupImpl) super.clone();

            clone.original = this.getOriginal();

            return clone;
        }catch (CloneNotSupportedException exc) {
            exc.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean isStacked() {
        return this.stacked;
    }

    @Override
    public void setStacked(final boolean stacked) {
        this.stacked = stacked;
    }
}
