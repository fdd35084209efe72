/*
 * Sends equipment packets so that chosen viewers see a player's armour either as it is or as empty
 * slots, without changing the player's real inventory. The arena variants first gather a viewer
 * set and then call showArmor or hideArmor. Those build one slot-to-item map, turn it into packets
 * through the NMS layer and send the packets to each viewer except the player. A shared concurrent
 * set records who is currently hidden. Entering or leaving that set triggers
 * VersionAdapter.getServerInfo().b with the set and the viewers, and resetArmor drops an entry
 * without sending anything.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Sets;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class ArmorHider {

	/**
	 * Its add and remove results decide whether the follow-up server info call runs.
	 */
	private static Collection<Player> armorHiddenPlayers = Sets.newConcurrentHashSet();
	
	/**
	 * Collects the arena's player collections and whoever the NMS layer reports as seeing the
	 * player's chunk into one set, which drops duplicates. A null from that lookup only means no
	 * extra viewers.
	 */
	private static Collection<Player> collectViewers(final Player p, final Arena2 arena){
		final Location loc = p.getLocation();
		final Set<Player> viewers = new HashSet<>();

		viewers.addAll(arena.j.keySet()); // add all ingame players
		viewers.addAll(arena.r()); // add all spectators

		// Shifting a block coordinate right by 4 gives its 16-block chunk index and rounds
		// negatives down, e.g. x = 37 gives chunk 2 and x = -1 gives chunk -1.
		final Collection<Player> nearby = ServerVersion.getNms().getPlayersSeeingChunk(loc.getWorld(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);

		if(nearby != null)
			viewers.addAll(nearby);

		return viewers;
	}

	public static void showArmorInArena(Player p, Arena2 arena){
		showArmor(p, collectViewers(p, arena));

		final Team team = arena.getPlayerTeam(p);

		if(team != null)
			arena.b(team); // refresh team color
	}

	public static void hideArmorInArena(Player p, Arena2 arena){
		hideArmor(p, collectViewers(p, arena));
	}

	public static void showArmor(Player p, Collection<Player> viewers){
		// Stops when there is no viewer list or the only viewer is the player himself. An empty
		// list still passes, sends nothing and only updates the hidden set.
		if(viewers == null || (viewers.size() == 1 && viewers.iterator().next() == p))
			return;

		final EntityEquipment e = p.getEquipment();
		final Map<HologramEquipment.Slot, ItemStack> map = new EnumMap<>(HologramEquipment.Slot.class);
		map.put(HologramEquipment.Slot.HELMET, e.getHelmet());
		map.put(HologramEquipment.Slot.CHESTPLATE, e.getChestplate());
		map.put(HologramEquipment.Slot.LEGGINGS, e.getLeggings());
		map.put(HologramEquipment.Slot.BOOTS, e.getBoots());

		final Object[] packets = ServerVersion.getNms().createEquipmentPackets(p.getEntityId(), map);

		for(Player viewer:viewers){
			if(viewer == p)
				continue;

			for(Object packet:packets)
				ServerVersion.getNms().sendPacket(viewer, packet);
		}

		// remove is true only if the player was hidden, so the follow-up call runs once per change
		// from hidden to shown.
		if(armorHiddenPlayers.remove(p))
			VersionAdapter.getServerInfo().b(armorHiddenPlayers, viewers);
	}

	public static void hideArmor(Player p, Collection<Player> viewers){
		if(viewers == null || (viewers.size() == 1 && viewers.iterator().next() == p))
			return;

		// One AIR stack is shared by all four slots, so every armour slot looks empty to the
		// viewers.
		final ItemStack itemNull = new ItemStack(Material.AIR);
		final Map<HologramEquipment.Slot, ItemStack> map = new EnumMap<>(HologramEquipment.Slot.class);
		map.put(HologramEquipment.Slot.HELMET, itemNull);
		map.put(HologramEquipment.Slot.CHESTPLATE, itemNull);
		map.put(HologramEquipment.Slot.LEGGINGS, itemNull);
		map.put(HologramEquipment.Slot.BOOTS, itemNull);

		final Object[] packets = ServerVersion.getNms().createEquipmentPackets(p.getEntityId(), map);

		for(Player viewer:viewers){
			if(viewer == p)
				continue;

			for(Object packet:packets)
				ServerVersion.getNms().sendPacket(viewer, packet);
		}

		// add is false if the player was already hidden, so a repeated hide resends packets but
		// skips the follow-up call.
		if(armorHiddenPlayers.add(p))
			VersionAdapter.getServerInfo().b(armorHiddenPlayers, viewers);
	}

	/**
	 * Clears only the recorded hidden state and sends no packets to anyone.
	 */
	public static void resetArmor(Player player){
		armorHiddenPlayers.remove(player);
	}

	public static boolean isActive(){
		return Config2.invisibility_hides_armor;
	}
}
