/*
 * Shows one of the top three ranking entries as a statue. The hologram's equippable skin gets
 * armour matching the place and the ranked player's head. A second hologram, spawned once in front
 * of it, carries the configured text lines with the player name, the rank and every registered
 * stat filled in. Data comes from RankingManager's topStats and topNames, indexed by place minus
 * one; interacting runs the stats command for that player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.controller.RankingStatueController;
import de.ralvoria.bedwars.api.world.hologram.skin.EquippableSkin;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.Either;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class RankingStatueHologramController extends HologramControllerBase implements RankingStatueController {
	
	/**
	 * Kept within 1 to 3 by setPlace; place 2 reads index 1 of the ranking arrays.
	 */
	@Getter private int place = 1;
	/**
	 * Text-line hologram created lazily by getOrSpawnStatue and removed in despawn; null until
	 * lines are first set.
	 */
	private HolographicSkin statueEntity;
	
	@Override
	public HologramControllerType getType() {
		return HologramControllerType.RANKING_STATUE;
	}
	
	@Override
	public void handleInteract(Player player) {
		final PlayerStats2 stats = RankingManager.topStats[place - 1];
		final String playerName = RankingManager.topNames[place - 1];
		
		// no stats data stored
		if(stats == null)
			return;
		
		// Runs the stats subcommand handler as though the player had asked for the ranked player's
		// stats.
		final SubCommand command = ServiceRegistry.commandWrapper.getCommandsCollection().getCommand("stats");
		
		// no stats command?
		if(command == null || playerName == null)
			return;
		
		command.getHandler().onFire(player, "/mbedwars stats [player]", new String[] {  playerName });
	}
	
	@Override
	public void applyProperties() {
		// Skins that cannot hold equipment are skipped entirely, so neither armour nor text lines
		// are updated for them.
		if(!(getHologramEntity().getSkin() instanceof EquippableSkin))
			return;
		
		final EquippableSkin skin = (EquippableSkin) getHologramEntity().getSkin();
		
		// brustplate, leggins, boots, etc
		for(Map.Entry<HologramEquipment.Slot, ItemStack> entry:getEquipmentMap().entrySet())
			skin.getEquipment().setItem(entry.getKey(), entry.getValue());
		
		// helmet & lines
		final PlayerStats2 stats = RankingManager.topStats[place - 1];
		
		// An empty rank gets a question-mark head and lines with slashes in place of values, and
		// the skin lookup is skipped.
		if(stats == null) {
			skin.getEquipment().setItem(HologramEquipment.Slot.HELMET, SkullType2.DARK_QUESTIONMARK.toItemStack());
			setPlaceholderLines();
			return;
		}
		
		// Lines are written before the skin fetch, so the text is current even before the helmet
		// callback runs.
		setPlayerLines(RankingManager.topNames[place - 1], stats);
		
		// Looks up the profile by the ranked player's UUID; the callback equips a textured head
		// when a profile is found and an iron Steve head otherwise.
		ServiceRegistry.skinFetcher.fetchSkin(Either.left(stats.getPlayerUUID()), profileOptional -> {
			
			// player found
			if(profileOptional.isPresent()) {
				
				// set helmet
				final ItemStack head = ItemFactory.create(MaterialMapping.PLAYER_HEAD_ITEM);
				final SkullMeta meta = (SkullMeta) head.getItemMeta();

				ServerVersion.getNms().setSkullMetaTexture(meta, profileOptional.get().getValue(), stats.getPlayerUUID());

				// Bukkit's getItemMeta returns a copy, so the edited meta must be written back
				// before the head is equipped.
				head.setItemMeta(meta);
				
				skin.getEquipment().setItem(HologramEquipment.Slot.HELMET, head);
				
			// not found
			} else {
				
				// set helmet
				skin.getEquipment().setItem(HologramEquipment.Slot.HELMET, SkullType2.IRON_STEVE.toItemStack());
			}
		});
	}
	
	@Override
	public void despawn() {
		// Only the companion hologram is removed here, and it exists only once a line setter has
		// run.
		if(statueEntity != null)
			statueEntity.getHologramImpl().remove();
	}
	
	@Override
	public void serialize(JsonObject object) {
		object.addProperty("place", place);
	}
	
	@Override
	public void deserialize(JsonObject object) {
		// Stored values are clamped too, so a saved place of 5 loads as 3 and 0 loads as 1.
		setPlace(object.get("place").getAsInt());
	}
	
	@Override
	public void setPlace(int place) {
		this.place = Math.max(1, Math.min(3, place));
	}
	
	private Map<HologramEquipment.Slot, ItemStack> getEquipmentMap() {
		final Map<HologramEquipment.Slot, ItemStack> m = new HashMap<>();
		
		// Place 1 gets gold, 2 iron and 3 leather; since place is only set through setPlace or its
		// initial 1, one case always matches.
		switch(place) {
			
			case 1:
				m.put(HologramEquipment.Slot.CHESTPLATE, ItemFactory.create(MaterialMapping.GOLDEN_CHESTPLATE));
				m.put(HologramEquipment.Slot.LEGGINGS, ItemFactory.create(MaterialMapping.GOLDEN_LEGGINGS));
				m.put(HologramEquipment.Slot.BOOTS, ItemFactory.create(MaterialMapping.GOLDEN_BOOTS));
				break;
				
			case 2:
				m.put(HologramEquipment.Slot.CHESTPLATE, ItemFactory.create(MaterialMapping.IRON_CHESTPLATE));
				m.put(HologramEquipment.Slot.LEGGINGS, ItemFactory.create(MaterialMapping.IRON_LEGGINGS));
				m.put(HologramEquipment.Slot.BOOTS, ItemFactory.create(MaterialMapping.IRON_BOOTS));
				break;
				
			case 3:
				m.put(HologramEquipment.Slot.CHESTPLATE, ItemFactory.create(MaterialMapping.LEATHER_CHESTPLATE));
				m.put(HologramEquipment.Slot.LEGGINGS, ItemFactory.create(MaterialMapping.LEATHER_LEGGINGS));
				m.put(HologramEquipment.Slot.BOOTS, ItemFactory.create(MaterialMapping.LEATHER_BOOTS));
				break;
		}
		
		return m;
	}
	
	private HolographicSkin getOrSpawnStatue() {
		if(statueEntity != null)
			return statueEntity;
		
		// The statue is placed one unit along the hologram's facing direction, since getDirection
		// returns a unit vector.
		final Location loc = getHologramEntity().getLocation();
		
		statueEntity = (HolographicSkin) HologramFactory.spawnWithType(
				EntityKind.HOLOGRAM,
				new HologramSettings(),
				loc.add(loc.getDirection())
		).getSkin();
		return statueEntity;
	}
	
	// let placeholders be displayed
	private void setPlaceholderLines() {
		final HolographicSkin entity = this.getOrSpawnStatue();
		final List<String> lines = new ArrayList<>(ConfigLists.rankingStatueLines.size());
		
		for(MessageBuilder mb:ConfigLists.rankingStatueLines) {
			mb = mb.setPlaceholder("player", "/")
				.setPlaceholder("rank", "" + place);
			
			for(PlayerStatSet statSet:Registries.statSets.getValues()) {
				// For this plug-in's own stat sets, an id such as bedwars:final_kills becomes the
				// placeholder finalkills.
				String placeholder = statSet.getId();
				
				// Remove common namespace of the bedwars prefix
				if(statSet.getPlugin() == MBedwars.instance)
					placeholder = placeholder.replaceFirst("bedwars:", "").replace("_", "");
				
				mb = mb.setPlaceholder(placeholder, "/");
			}
			
			lines.add(mb.done(false));
		}
		
		entity.setLines(lines);
	}
	
	// lines with a player
	private void setPlayerLines(String playerName, PlayerStats2 stats) {
		final HolographicSkin entity = this.getOrSpawnStatue();
		final List<String> lines = new ArrayList<>(ConfigLists.rankingStatueLines.size());
		
		for(MessageBuilder mb:ConfigLists.rankingStatueLines) {
			mb = mb.setPlaceholder("player", playerName)
						 .setPlaceholder("rank", place);
			
			for(PlayerStatSet statSet:Registries.statSets.getValues()) {
				String placeholder = statSet.getId();
				
				// Remove common namespace of the bedwars prefix
				if(statSet.getPlugin() == MBedwars.instance)
					placeholder = placeholder.replaceFirst("bedwars:", "").replace("_", "");
				
				mb = mb.setPlaceholder(placeholder, statSet.getDisplayedValue(stats));
			}
			
			lines.add(mb.done(false));
		}
		
		entity.setLines(lines);
	}
}
