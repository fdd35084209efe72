/*
 * Shows hologram lines made for each viewer from the configured stats lines. Stats are loaded
 * asynchronously, and placeholders for player, UUID, world and every registered stat set are
 * replaced before the lines go to the callback.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.world.hologram.skin.HolographicHologramSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class StatsHologramSkin extends LinesHologramSkin {

	/**
	 * One static supplier is shared by every instance, since computeLines uses only the viewer and
	 * the callback.
	 */
	private static HolographicHologramSkin.PlayerSpecificLinesSupplier playerLinesSupplier = (player, callback) -> computeLines(player, callback);

	public StatsHologramSkin(HologramContext ctx, Location loc){
		super(ctx, loc);

		setPlayerSpecificLinesSupplier(playerLinesSupplier);
	}

	@Override
	public SkinVariant getVariant(){
		return SkinVariant.HOLOGRAM_STATS;
	}

	private static void computeLines(Player player, Consumer<List<String>> callback){
		PlayerStatsData.withStatsAsync(player, (stats) -> {
			final List<String> lines = new ArrayList<>(ConfigLists.hologramStatsLines.size());

			for(MessageBuilder lineBuilder:ConfigLists.hologramStatsLines){
				// Placeholders are replaced after the '&' colour codes are translated, so the
				// tokens in braces are matched in the translated text.
				String line = ChatColor.translateAlternateColorCodes('&', lineBuilder.getInputString());
				line = line.replace("{player}", player.getName());
				line = line.replace("{uuid}", player.getUniqueId() + "");
				line = line.replace("{world}", player.getWorld().getName());

				for(PlayerStatSet set:Registries.statSets.getValues()){
					String key = set.getId();

					// Stat sets of this plugin lose the first "bedwars:" and all underscores: an
					// id "bedwars:play_time" gives the token {playtime}. Other plugins' sets use
					// their full id.
					if(set.getPlugin() == MBedwars.instance)
						key = key.replaceFirst("bedwars:", "").replace("_", "");

					line = line.replace("{" + key + "}", set.getDisplayedValue(stats));
				}

				lines.add(line);
			}

			callback.accept(lines);
		});
	}

}
