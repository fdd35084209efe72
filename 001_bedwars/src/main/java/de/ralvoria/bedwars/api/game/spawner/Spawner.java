/*
 * Keeps a spawner's runtime state: its arena position, its optional hologram, the items it has
 * dropped and the items near it. Its time between drops is shown as a current duration and the
 * time left until the next drop. SpawnerDurationModifier entries change that duration. They are
 * added with an id, a plugin, an operation and a value, found again by id, listed, or removed one
 * at a time.
 */
package de.ralvoria.bedwars.api.game.spawner;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * A spawner placed in an arena that drops items of its drop type.
 */
public interface Spawner {

	DropType getDropType();

	Arena getArena();

	XYZ getLocation();

	@Nullable HologramEntity getHologram();

	boolean exists();

	boolean remove();

	void drop(boolean oldBehavior, @Nullable ItemStack[] itemsOverride);

	int getNearbyItemsCount();

	int getMaxNearbyItems();

	/**
	 * A per-spawner limit, next to the one on DropType.
	 */
	void setMaxNearbyItems(int maxNearbyItems);

	Collection<Item> getDroppedItems();

	/**
	 * The operation is SET, ADD or MULTIPLY, as SpawnerDurationModifier.Operation describes.
	 */
	SpawnerDurationModifier addDropDurationModifier(String id, Plugin plugin, SpawnerDurationModifier.Operation operation, double value);

	List<SpawnerDurationModifier> getDropDurationModifiers();

	boolean removeDropDurationModifier(SpawnerDurationModifier modifier);

	@Nullable SpawnerDurationModifier getDropDurationModifier(String id);

	int getRemainingNextDropTime();

	double getCurrentDropDuration();

	@Nullable String[] getOverridingHologramLines();

	void setOverridingHologramLines(@Nullable String[] lines);
}
