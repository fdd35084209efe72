/*
 * Keeps one leaderboard place in the world as an armor stand with a lines hologram one block in
 * front of it. spawn and despawn do nothing when called twice, because isSpawned looks only at the
 * armor stand, which both methods set and clear together with the hologram. setPlayer and
 * clearPlayer only store the shown player. update pushes that state out by setting the helmet and
 * rewriting the hologram lines, so it must follow spawn and each player change. If either entity
 * has vanished, update despawns both instead.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;

/**
 * One leaderboard place, shown as an armor stand plus a text hologram. Both are spawned and
 * despawned together, and the entry drops itself from BedwarsGlobals.rankingEntries once either
 * listener ticks.
 */
public class LeaderboardHologram {
	
	private final Location location;
	private final int place;
	private HologramHolder armorStand, hologram;
	private PlayerStats2 stats;
	private String playerName;
	
	public LeaderboardHologram(Location location, int place){
		// The location is cloned so that zeroing the pitch leaves the caller's location alone.
		// With pitch 0, getDirection is a horizontal unit vector, so the hologram sits one block
		// ahead at the same height.
		this.location = location.clone();
		this.place = place;
		this.location.setPitch(0f);
	}
	
	public boolean isSpawned(){
		return armorStand != null;
	}
	
	public void spawn(){
		if(isSpawned())
			return;
		
		// armor stand
		this.armorStand = HologramControllerFactory.spawn(
			SkinVariant.ARMOR_STAND,
			new ArmorStandData().setName((String) null),
			location
		);
		
		this.hologram = HologramControllerFactory.spawn(
			SkinVariant.HOLOGRAM,
			new LinesData(),
			location.clone().add(location.getDirection())
		);
		
		// special skin things
		final EquipmentHandler equipment = ((ArmorStandEntitySkin) armorStand.getHandle()).getEquipmentImpl();
		
		// Places 1 to 3 get gold, iron and leather armor. Any other place keeps a bare armor
		// stand.
		switch(place){
			case 1:
				equipment.setItem(HologramEquipment.Slot.CHESTPLATE, ItemBuilder.create(ItemType.GOLDEN_CHESTPLATE));
				equipment.setItem(HologramEquipment.Slot.LEGGINGS, ItemBuilder.create(ItemType.GOLDEN_LEGGINGS));
				equipment.setItem(HologramEquipment.Slot.BOOTS, ItemBuilder.create(ItemType.GOLDEN_BOOTS));
				
				break;
				
			case 2:
				equipment.setItem(HologramEquipment.Slot.CHESTPLATE, ItemBuilder.create(ItemType.IRON_CHESTPLATE));
				equipment.setItem(HologramEquipment.Slot.LEGGINGS, ItemBuilder.create(ItemType.IRON_LEGGINGS));
				equipment.setItem(HologramEquipment.Slot.BOOTS, ItemBuilder.create(ItemType.IRON_BOOTS));
				
				break;
				
			case 3:
				equipment.setItem(HologramEquipment.Slot.CHESTPLATE, ItemBuilder.create(ItemType.LEATHER_CHESTPLATE));
				equipment.setItem(HologramEquipment.Slot.LEGGINGS, ItemBuilder.create(ItemType.LEATHER_LEGGINGS));
				equipment.setItem(HologramEquipment.Slot.BOOTS, ItemBuilder.create(ItemType.LEATHER_BOOTS));
				
				break;
		}
		
		// removes this entry when triggered
		final NoOpHologramListener listener = new NoOpHologramListener(){
			@Override
			public void tick(){
				LeaderboardHologram.this.remove();
			}
		};
		
		// The same listener goes on both entities, and remove despawns both, so either one ending
		// takes down the whole statue.
		armorStand.getListeners().add(listener);
		hologram.getListeners().add(listener);
	}
	
	public void despawn(){
		if(!isSpawned())
			return;
		
		armorStand.remove();
		hologram.remove();
		
		armorStand = null;
		hologram = null;
	}
	
	public void update(){
		// If only one entity is gone, both are removed so that isSpawned never reports a
		// half-built statue.
		if(isSpawned() && (!armorStand.exists() || !hologram.exists())){
			despawn();
			return;
		}
		
		if(!isSpawned())
			return;
		
		// set skull
		final EquipmentHandler equipment = ((ArmorStandEntitySkin) armorStand.getHandle()).getEquipmentImpl();
		
		if(!hasStats())
			equipment.setItem(HologramEquipment.Slot.HELMET, SkullType2.DARK_QUESTIONMARK.toItemStack());
		else{
			// The iron head shows while the real head loads through the callback. The UUID is
			// captured so the callback can tell whether the shown player changed meanwhile.
			equipment.setItem(HologramEquipment.Slot.HELMET, SkullType2.IRON_STEVE.toItemStack());
			
			final UUID playerUUID = stats.getPlayerUUID();
			
			ItemUtils.getPlayerHead(playerUUID, 1, stack -> {
				// stats have been cleared or replaced in the meantime
				if(!hasStats() || !stats.getPlayerUUID().equals(playerUUID))
					return;
				
				equipment.setItem(HologramEquipment.Slot.HELMET, stack);
			});
		}
		
		// update the text
		final LinesHologramSkin skin = (LinesHologramSkin) hologram.getHandle();
		final List<String> lines = new ArrayList<>(ConfigLists.rankingStatueLines.size());
		
		// setPlayer sets the name and stats together and clearPlayer clears both, so a non-null
		// name means stats is usable here.
		if(playerName != null){
			for(MessageBuilder line:ConfigLists.rankingStatueLines){
				String text = ChatColor.translateAlternateColorCodes('&', line.getInputString())
						.replace("{player}", playerName)
						.replace("{rank}", place + "");
				
				// Stat sets owned by MBedwars.instance lose their prefix and underscores. For
				// example, an id of "bedwars:final_kills" fills "{finalkills}", while a stat set
				// from another plugin must be written with its full id.
				for(PlayerStatSet statSet:Registries.statSets.getValues()){
					String id = statSet.getId();
					
					// remove bedwars prefix
					if(statSet.getPlugin() == MBedwars.instance)
						id = id
								.replaceFirst("bedwars:", "")
								.replace("_", "");
						
					text = text.replace(
							"{" + id + "}",
							statSet.getDisplayedValue(stats)
					);
				}
				
				lines.add(text);
			}
		}else{
			// With no player, the rank is still filled in, and the player and every stat
			// placeholder show "/".
			for(MessageBuilder line:ConfigLists.rankingStatueLines){
				String text = ChatColor.translateAlternateColorCodes('&', line.getInputString())
						.replace("{player}", "/")
						.replace("{rank}", place + "");
				
				for(PlayerStatSet statSet:Registries.statSets.getValues()){
					String id = statSet.getId();
					
					// remove bedwars prefix
					if(statSet.getPlugin() == MBedwars.instance)
						id = id
								.replaceFirst("bedwars:", "")
								.replace("_", "");
						
					text = text.replace("{" + id + "}", "/");
				}
				
				lines.add(text);
			}
		}
		
		skin.setLines(lines);
	}
	
	public boolean hasStats(){
		return stats != null;
	}
	
	/**
	 * Both values must be non-null so they are always set and cleared as a pair. Nothing changes
	 * in the world until update runs.
	 */
	public void setPlayer(PlayerStats2 stats, String playerName){
		Validate.notNull(stats, "stats");
		Validate.notNull(playerName, "name");
		
		this.stats = stats;
		this.playerName = playerName;
	}
	
	public void clearPlayer(){
		stats = null;
		playerName = null;
	}
	
	/**
	 * Besides despawning, this takes the entry out of BedwarsGlobals.rankingEntries, so it is not
	 * kept for later spawns.
	 */
	public void remove(){
		despawn();
		BedwarsGlobals.rankingEntries.remove(this);
	}
	
	/**
	 * Returns the internal clone itself, so changes to it move later spawns.
	 */
	public Location getLocation(){
		return location;
	}
	
	public int getPlace(){
		return place;
	}
	
	public PlayerStats2 getStats(){
		return stats;
	}
	
	public String getPlayerName(){
		return playerName;
	}
}
