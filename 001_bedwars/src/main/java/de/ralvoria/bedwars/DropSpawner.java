/*
 * Drops a spawner type's items at one arena location, driven by a tick clock. update() switches
 * the spawner on or off. Activation needs a running arena and the spawner still listed in it; it
 * resets the clock, tracked items and modifiers, installs a base SET modifier, may spawn a
 * hologram and does the start drops. Deactivation clears items and the hologram. tick() advances
 * internalClock and calls drop() once per drop duration, which recalculateDropDuration derives in
 * ticks from the modifier list. Dropped items may be tracked to cap how many lie nearby, and every
 * dropped stack gets a drop-magic integer in its metadata.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.arena.SpawnerDropEvent;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.spawner.Spawner;
import de.ralvoria.bedwars.api.game.spawner.SpawnerDurationModifier;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.LazyReference;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.ImmutableXYZ;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class DropSpawner implements Spawner {

	/**
	 * Shared by all spawners; each stack tagged with a non-zero magic takes the next value, so
	 * such stacks carry distinct numbers.
	 */
	private static int dropMagicCounter = 0;

	@Getter
	private final Spawner2 spawnerType;
	@Getter
	private final Arena2 gameArena;
	@Getter
	private final XYZ location;
	@Getter
	private HologramImpl hologramEntity;

	private boolean active = false;
	@Getter
	private int internalClock = 0; // ticks since the spawner got active
	private final List<SpawnerDurationModifier> dropDurationModifiers = new ArrayList<>(4);
	/**
	 * The initial value is replaced when update() activates the spawner and adds the base
	 * modifier. It is kept at least 1, so the modulo in getRemainingNextDropTime has a non-zero
	 * divisor.
	 */
	private int dropDuration = 8400; // in ticks
	/**
	 * Filled only when drop() stores items; entries whose entity is no longer valid are pruned by
	 * countDroppedItems.
	 */
	private final List<DroppedItem> droppedItems = new ArrayList<>();
	@Getter
	private @Nullable String[] overridingHologramLines;
	@Getter
	@Setter
	private int maxNearbyItems;

	private DropSpawner(final Spawner2 spawnerType, final Arena2 arena, final XYZ location, final int maxNearbyItems){
		this.spawnerType = spawnerType;
		this.gameArena = arena;
		this.location = location;
		this.maxNearbyItems = maxNearbyItems;
	}

	/**
	 * Auto-centering keeps block coordinates and centers X and Z, e.g. 10.3, 64, -5.8 becomes
	 * 10.5, 64, -5.5, because getBlockZ floors -5.8 to -6. Either branch builds a new
	 * ImmutableXYZ.
	 */
	public static DropSpawner create(final Spawner2 spawnerType, final Arena2 arena, final XYZ location){
		final XYZ newLocation;

		if(Config2.itemspawner_auto_center)
			newLocation = new ImmutableXYZ(location.getBlockX() + 0.5, location.getBlockY(), location.getBlockZ() + 0.5);
		else
			newLocation = new ImmutableXYZ(location.getX(), location.getY(), location.getZ());

		return new DropSpawner(
				spawnerType,
				arena,
				newLocation,
				spawnerType.getMaxNearbyItems()
		);
	}

	@Override
	public DropType getDropType(){
		return getSpawnerType();
	}

	@Override
	public HologramEntity getHologram(){
		return getHologramEntity();
	}

	@Override
	public Arena getArena(){
		return this.gameArena.getApi();
	}

	@Override
	public boolean exists(){
		return this.gameArena.getSpawners().contains(this);
	}

	@Override
	public boolean remove(){
		// Removing the spawner first makes exists() false, so the following update() deactivates
		// an active spawner and removes its hologram.
		if(!this.gameArena.getSpawners().remove(this))
			return false;

		update();

		this.gameArena.refreshSpawnerList();
		this.gameArena.scheduleSave();

		return true;
	}

	@Override
	public void drop(final boolean oldBehavior, final @Nullable ItemStack[] itemsOverride){
		final World world = this.gameArena.getGameWorld();
		// Items are tracked unless old behavior is asked for, or the type merges and has no cap.
		final boolean storeItem = !oldBehavior && (!this.spawnerType.isMerging() || this.maxNearbyItems >= 1);
		final Location dropLoc = this.location.toLocation(world);
		final Supplier<Integer> nearbyCount = LazyReference.of(this::getNearbyItemsCount);
		@SuppressWarnings("CodeBlock2Expr")
		final Supplier<Boolean> isShowingAOnlyEffect = LazyReference.of(() -> {
			return this.spawnerType.isMerging() || (nearbyCount.get() > 20);
		});

		double x = dropLoc.getX();
		double y = dropLoc.getY();
		double z = dropLoc.getZ();

		boolean cancelEvent = false;

		// The drop starts out cancelled once the tracked amounts reach the cap, e.g. a cap of 3
		// with stored stacks totalling 3 items. SpawnerDropEvent listeners can still uncancel it
		// or swap the materials.
		if(storeItem && this.maxNearbyItems >= 1)
			cancelEvent = nearbyCount.get() >= this.maxNearbyItems;

		final SpawnerDropEvent event = new SpawnerDropEvent(
				this,
				itemsOverride != null
					? itemsOverride
					: this.spawnerType.getDroppingMaterials()
		);
		event.setCancelled(cancelEvent);

		Bukkit.getPluginManager().callEvent(event);

		if(event.isCancelled())
			return;

		final ItemStack[] dropMaterials = event.getDroppingMaterials();

		// Inside a solid block the drop point rises 0.7 blocks. y is raised as well because the
		// effect task reads the raw coordinates.
		if(dropLoc.getBlock().getType().isSolid()){
			y += 0.7;
			dropLoc.add(0, 0.7, 0);
		}

		final boolean cstmEffect = Config2.itemspawner_effect && this.spawnerType.getSpawnEffect() != null;
		final boolean cstmSound = Config2.itemspawner_sound && this.spawnerType.getSpawnSound() != null;
		final double finalY = y;

		if(cstmEffect || cstmSound){
			// Effects and sounds run on the async task runner. The effect plays three times, each
			// offset by 0 to 1 block on every axis from x, finalY, z.
			ServiceRegistry.asyncTaskRunner.execute(() -> {
				if(cstmEffect){
					for(int i = 0; i < 3; ++i){
						final Location loc = new Location(
								world,
								x + ThreadLocalRandom.current().nextDouble(),
								finalY + ThreadLocalRandom.current().nextDouble(),
								z + ThreadLocalRandom.current().nextDouble()
						);

						this.spawnerType.getSpawnEffect()
								.play(loc);
					}
				}

				if(cstmSound)
					this.spawnerType.getSpawnSound().play(dropLoc);
			});
		}

		// A type with a custom handler id never drops items itself. Either its handler takes the
		// drop or a warning is logged, and both cases return before the materials are dropped.
		if(this.spawnerType.getCustomHandlerId() != null){
			if(this.spawnerType.getCustomHandler() != null)
				this.spawnerType.getCustomHandler().handleDrop(this, dropLoc);
			else
				Logger.arenaWarn("Failed to drop item with custom handler \"" + this.spawnerType.getCustomHandlerId() + "\" because it doesn't exist", this.gameArena);

			return;
		}

		if(dropMaterials.length >= 1){
			final Location itemLoc = dropLoc.clone();

			// Gives a random horizontal offset in [-r, r) on each axis, e.g. radius 1.5 gives
			// nextDouble(1.5) * 2 - 1.5. Every stack of this drop shares that one location.
			if(this.spawnerType.getSpawnRadius() > 0)
				itemLoc.add(
						ThreadLocalRandom.current().nextDouble(this.spawnerType.getSpawnRadius()) * 2 - this.spawnerType.getSpawnRadius(),
						0.0,
						ThreadLocalRandom.current().nextDouble(this.spawnerType.getSpawnRadius()) * 2 - this.spawnerType.getSpawnRadius()
				);

			for(ItemStack stack: dropMaterials){
				// The magic is written to a copy, so the stacks in dropMaterials stay unchanged.
				stack = stack.clone();

				final ItemMeta meta = stack.getItemMeta();

				markDropMagic(meta, isShowingAOnlyEffect.get());

				stack.setItemMeta(meta);

				final Item item = world.dropItem(itemLoc, stack);

				// Tranquil types get a straight upward velocity of 0.3 in place of the dropped
				// item's own motion.
				if(this.spawnerType.isTranquil())
					BukkitLookup.setClampedVelocity(item, new Vector(0.0, 0.3, 0.0));

				if(storeItem)
					this.droppedItems.add(DroppedItem.of(item));
			}
		}
	}

	@Override
	public int getNearbyItemsCount(){
		// Sums the stack amounts of tracked items that are still valid. The flag only decides
		// whether cached stacks are refreshed after pruning.
		return countDroppedItems(this.maxNearbyItems >= 1);
	}

	@Override
	public Collection<Item> getDroppedItems(){
		// Merging types without a cap never store items in drop(), so there is nothing to return.
		if(this.spawnerType.isMerging() && this.maxNearbyItems < 1)
			throw new IllegalStateException("This spawner doesn't store items due to server's configurations");

		return this.droppedItems.stream()
				.map(i -> i.item)
				.collect(Collectors.toList());
	}

	/**
	 * Drops entries whose Item entity is invalid while summing the rest. E.g. stacks of 2 and 3
	 * plus one invalid entry return 5 and leave two entries.
	 */
	private int countDroppedItems(final boolean withAmount){
		final Iterator<DroppedItem> it = this.droppedItems.iterator();
		final int originalSize = this.droppedItems.size();
		int items = 0;

		while(it.hasNext()){
			final DroppedItem dropped = it.next();

			if(!dropped.item.isValid()){
				it.remove();
				continue;
			}

			items += dropped.itemStack.get().getAmount();
		}

		// items have been removed, reset caches
		if(withAmount && originalSize != this.droppedItems.size()){
			this.droppedItems.forEach(dropped -> dropped.itemStack.clear());
		}

		return items;
	}

	@Override
	public SpawnerDurationModifier addDropDurationModifier(final String id, final Plugin plugin, final SpawnerDurationModifier.Operation operation, final double value){
		Validate.notNull(id, "id");
		Validate.notNull(plugin, "plugin");
		Validate.notNull(operation, "operation");

		// Each addition triggers a full recalculation, so the returned modifier is already in
		// effect.
		final SpawnerDurationModifierImpl modifier = new SpawnerDurationModifierImpl(id, plugin, this, operation, value);
		this.dropDurationModifiers.add(modifier);

		recalculateDropDuration();

		return modifier;
	}

	@Override
	public List<SpawnerDurationModifier> getDropDurationModifiers(){
		// Read-only view of the live list. Changes go through add and remove so the duration gets
		// recalculated.
		return Collections.unmodifiableList(this.dropDurationModifiers);
	}

	@Override
	public boolean removeDropDurationModifier(final SpawnerDurationModifier modifier){
		Validate.notNull(modifier, "modifier");

		final boolean changed = this.dropDurationModifiers.remove(modifier);

		if(changed)
			recalculateDropDuration();

		return changed;
	}

	@Override
	public @Nullable SpawnerDurationModifier getDropDurationModifier(final String id){
		Validate.notNull(id, "id");

		// Ids aren't checked for uniqueness on add, so the first matching modifier wins.
		for(SpawnerDurationModifier modifier: this.dropDurationModifiers){
			if(modifier.getId().equals(id))
				return modifier;
		}

		return null;
	}

	@Override
	public int getRemainingNextDropTime(){
		// Reaches 0 on the last tick of each period. With dropDuration 20, clock 19 gives 20 - 19
		// - 1 = 0, so tick() drops at clocks 19, 39, 59 and so on.
		return Math.max(
				(this.dropDuration - (this.internalClock % this.dropDuration)) - 1,
				0
		);
	}

	@Override
	public void setOverridingHologramLines(final @Nullable String[] lines){
		this.overridingHologramLines = lines;
	}

	@Override
	public double getCurrentDropDuration(){
		// Converts ticks to seconds at 20 per second, e.g. 50 ticks gives 2.5.
		return this.dropDuration / 20.0;
	}

	public void recalculateDropDuration(){
		final int oldDuration = this.dropDuration;
		// Starts from 1 second, and modifiers apply in list order, so a SET discards all before
		// it. [SET 3, ADD 1, MULTIPLY 2] gives (3 + 1) * 2 = 8 seconds, which is 160 ticks.
		double newDuration = 1;

		for(SpawnerDurationModifier modifier: this.dropDurationModifiers){
			switch(modifier.getOperation()){
					case SET: newDuration = modifier.getValue(); break;
					case ADD: newDuration += modifier.getValue(); break;
					case MULTIPLY: newDuration *= modifier.getValue(); break;
			}
		}

		// Rounds to whole ticks with a minimum of 1, e.g. 0.02 s is 0.4 ticks, rounds to 0 and is
		// raised to 1.
		this.dropDuration = Math.max(1, (int) Math.round(newDuration * 20));

		// Scales the clock by the same ratio to keep progress within the period. E.g. clock 100
		// with the duration going from 200 to 100 ticks becomes 50, still halfway.
		if(this.active){
			final double durationRatio = this.dropDuration / (double) oldDuration;
			this.internalClock = (int) (this.internalClock * durationRatio);
		}
	}

	public void update(){
		// check if the spawner is restored
		if(!this.active){
			if(this.gameArena.getStatus() == ArenaStatus.RUNNING && exists()){
				this.active = true;
				this.internalClock = 0;
				this.droppedItems.clear();
				this.dropDurationModifiers.clear();

				// refresh & create modifiers
 				addDropDurationModifier(
						"bedwars:base", MBedwars.instance,
						SpawnerDurationModifier.Operation.SET,
						this.spawnerType.getDropDuration(getArena())
				);

				// A hologram needs a hologram material. With spawnerhologram_hide_playerbase set,
				// the location must also lie in no team's base.
				if(this.spawnerType.getHologramMaterial() != null && (!Config2.spawnerhologram_hide_playerbase || this.gameArena.getBaseTeam(this.location) == null)){
					final Location loc = getLocation().toLocation(this.gameArena.getGameWorld());

					// If the block above isn't air, the hologram goes one block below the spawner
					// location instead of the configured height.
					loc.add(0.0, loc.clone().add(0.0, 1.0, 0.0).getBlock().getType() != Material.AIR ? -1.0 : Config2.spawnerhologram_height, 0.0);

					final String[] lines = NumberFormatter.splitNewlines(MessageBuilder.ofConfig(Message.ItemSpawner_Hologram_Title).done());

					Arrays.fill(lines, " "); // keep the line count, but show no text

					final HologramImpl hologram = HologramFactory.spawnWithType(
							EntityKind.HOLOGRAM,
							new HologramSettings()
									.setSmall(false)
									.setShifted(false)
									.setLines(lines),
							loc
					);
					final HolographicSkin holographicSkin = (HolographicSkin) hologram.getSkin();
					// The first armor stand wears the hologram material as its helmet.
					final ArmorStandSkin2 firstStand = holographicSkin.getArmorStands().get(0);

					firstStand
							.getEquipmentSet()
							.setItem(HologramEquipment.Slot.HELMET, this.spawnerType.getHologramMaterial());

					this.hologramEntity = hologram;
				}

				// Start drops pass oldBehavior true, so they aren't stored and the nearby cap
				// never cancels them.
				for(int i = 0; i < this.spawnerType.getSpawnAtStart(); ++i)
					drop(true, null);
			}
		}else{
			// Deactivates as soon as the arena stops running or the spawner leaves its list.
			if(this.gameArena.getStatus() != ArenaStatus.RUNNING || !exists()){
				this.active = false;
				this.droppedItems.clear();

				if(this.hologramEntity != null){
					this.hologramEntity.remove();
					this.hologramEntity = null;
				}
			}
		}
	}

	public void tick(){
		// tick() doesn't check active itself; it advances the clock and drops whenever the
		// remaining time reaches 0.
		++this.internalClock;

		if(getRemainingNextDropTime() == 0)
			drop(false, null);
	}

	@AllArgsConstructor
	static class DroppedItem {

		private final Item item;
		private final LazyReference<ItemStack> itemStack; // cache itemStack for easier accessibility & performance.

		static DroppedItem of(Item item){
			return new DroppedItem(item, new LazyReference<>(item::getItemStack));
		}
	}

	private static void markDropMagic(final ItemMeta meta, final boolean zero){
		// When zero is true the magic is 0. Otherwise the shared counter is pre-incremented, so
		// the first tagged stack gets 1.
		setDropMagic(meta, zero ? 0 : (++dropMagicCounter));
	}

	/**
	 * Stores an int tag under drop-magic through the server-version adapter. The meta must be set
	 * back on its stack, as drop() does, to take effect.
	 */
	public static void setDropMagic(final ItemMeta meta, final int magic){
		final VersionAdapterBase nmsNbtHandler = ServerVersion.getNms();

		nmsNbtHandler.setMetaData(meta, "drop-magic", new IntTag2(magic));
	}

	public static @Nullable Integer getDropMagic(final ItemMeta meta){
		final VersionAdapterBase nmsNbtHandler = ServerVersion.getNms();
		final Tag raw = nmsNbtHandler.getMetaData(meta, "drop-magic");

		// Returns null when the meta holds no drop-magic tag.
		return raw != null ? ((IntTag2) raw).getValue() : null;
	}

	public static void clearDropMagic(final ItemMeta meta){
		final VersionAdapterBase nmsNbtHandler = ServerVersion.getNms();

		nmsNbtHandler.setMetaData(meta, "drop-magic", null);
	}
}
