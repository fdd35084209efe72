/*
 * Holds the equipment items of one hologram entity and sends them to its viewers as equipment
 * packets. setItem updates the map and pushes only the changed slot to current viewers.
 * sendEquipmentTo sends the full set to one player from a cached packet array. The cache is
 * cleared on every change and rebuilt lazily. The items map and the cache are each guarded by
 * locking on the object itself.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EquipmentHandler implements HologramEquipment {

	private final HologramHandle<?> skin;
	private final Map<Slot, ItemStack> items = new EnumMap<>(Slot.class);
	/**
	 * Null means stale; buildPackets fills it, and setItem and copyFrom reset it.
	 */
	private final AtomicReference<Object[]> cachedPackets = new AtomicReference<>();

	public EquipmentHandler(HologramHandle<?> skin) {
		this.skin = skin;
	}

	@Override
	public void setItem(Slot slot, @Nullable ItemStack itemStack) {
		// AIR is treated like null, so it removes the slot instead of storing an empty item.
		if (itemStack != null && itemStack.getType() == Material.AIR)
			itemStack = null;

		synchronized (this.items) {
			if (itemStack == null) {
				// Returns early when nothing changed, so no packets are sent and the cache stays
				// valid. This covers removing an empty slot or putting an equal item.
				if (this.items.remove(slot) == null)
					return;
			} else {
				if (itemStack.equals(this.items.put(slot, itemStack)))
					return;
			}
		}

		// dont call packets we dont support
		if (!slot.isSupported())
			return;

		// invalidate the cached packets
		synchronized (this.cachedPackets) {
			this.cachedPackets.set(null);
		}


		// send packets
		final List<Player> viewers = this.skin.getViewers();

		if (!viewers.isEmpty()) {
			// A removed slot is sent as AIR so viewers clear what they see.
			final ItemStack sentItemStack = itemStack != null ? itemStack: new ItemStack(Material.AIR);

			for (Object packet:ServerVersion.getNms().createEquipmentPackets(this.skin.getEntityId(),
					Collections.singletonMap(slot, sentItemStack))) {

				for (Player player:viewers)
					ServerVersion.getNms().sendPacket(player, packet);
			}
		}
	}

	@Override
	@Nullable
	public ItemStack getItem(Slot slot) {
		synchronized (this.items) {
			return this.items.get(slot);
		}
	}

	/**
	 * Must be called while holding the cachedPackets lock, as sendEquipmentTo does, so the check
	 * and the set are not raced by another sender.
	 */
	private void buildPackets() {
		if (this.cachedPackets.get() != null)
			return;

		synchronized (this.items) {
			// An empty array, rather than null, marks a valid cache with nothing to send.
			if (this.items.isEmpty()) {
				this.cachedPackets.set(new Object[0]);
				return;
			}

			this.cachedPackets.set(ServerVersion.getNms().createEquipmentPackets(this.skin.getEntityId(), this.items));
		}
	}

	public void sendEquipmentTo(Player player) {
		synchronized (this.cachedPackets) {
			this.buildPackets();

			for (Object packet:this.cachedPackets.get())
				ServerVersion.getNms().sendPacket(player, packet);
		}
	}

	public void copyFrom(EquipmentHandler equipmentHandler) {
		// Without this check, clearing this map would also empty the source and lose every item.
		if (this == equipmentHandler)
			return;

		synchronized (this.items) {
			synchronized (equipmentHandler.items) {
				this.items.clear();
				this.items.putAll(equipmentHandler.items);
			}
		}

		synchronized (this.cachedPackets) {
			this.cachedPackets.set(null);
		}
	}

	public HologramHandle<?> getSkinImpl() {
		return this.skin;
	}

	@Override
	public HologramSkin getSkin() {
		return this.getSkinImpl();
	}
}
