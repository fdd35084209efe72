package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.shop.ShopItem;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuyGroupImpl implements BuyGroup, Cloneable {

    private final String name;
    /**
     * LinkedHashMap keeps insertion order. getLowestLevel depends on the lowest level being put
     * first.
     */
    public Map<Integer, List<ShopItemImpl>> levelItems;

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

    @Override
    public Collection<? extends ShopItem> getItems(final int level) {
        // Returns null for a level that has no entry.
        return this.levelItems.get(level);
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
