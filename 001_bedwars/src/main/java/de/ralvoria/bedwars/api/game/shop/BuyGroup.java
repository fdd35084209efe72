/*
 * A shop buy group: shop items sorted by level, which may be a clone of an original group and can
 * be switched to stacked.
 */
package de.ralvoria.bedwars.api.game.shop;

import java.util.Collection;
import java.util.Set;

public interface BuyGroup {

	String getName();

	Set<Integer> getLevels();

	int getLowestLevel();

	Collection<? extends ShopItem> getItems(int level);

	boolean isClone();

	BuyGroup getOriginal();

	boolean isStacked();

	void setStacked(boolean stacked);
}
