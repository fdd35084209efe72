/*
 * A hologram whose lines are filled in per player with that player's statistics. The constructor
 * installs a supplier that loads the viewer's stats and renders every configured line with player,
 * uuid and world placeholders plus one placeholder per registered stat set.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class HologramStatsSkin extends HolographicSkin {

	/**
	 * Holds no state, so one instance serves every skin.
	 */
	private static final PlayerSpecificLinesSupplier lineSupplier = HologramStatsSkin::requestStats;

	public HologramStatsSkin(HologramWorld owner, Location location) {
		super(owner, location);
		this.setPlayerSpecificLinesSupplier(lineSupplier);
	}

	@Override
	public EntityKind getKind() {
		return EntityKind.HOLOGRAM_STATS;
	}

	private static void requestStats(Player p, Consumer<List<String>> cb) {
		PlayerStats2.load(p, (stats) -> {
			final List<String> output = new ArrayList<>(ConfigLists.hologramStatsLines.size());

			for (MessageBuilder line: ConfigLists.hologramStatsLines) {
				MessageBuilder newBuilder = line
					.setPlaceholder("player", p.getName())
					.setPlaceholder("uuid", p.getUniqueId()+"")
					.setPlaceholder("world", p.getWorld().getName());

				for (PlayerStatSet statSet: Registries.statSets.getValues()) {
					// For example, a stat set with id bedwars:final_kills from this plugin becomes
					// the placeholder finalkills, while ids from other plugins keep their full
					// form.
					String placeholderKey = statSet.getId();

					// remove plugin namespace ( for bedwars: )
					if (statSet.getPlugin() == MBedwars.instance)
						placeholderKey = placeholderKey.replaceFirst("bedwars:", "").replace("_", "");

					newBuilder = newBuilder.setPlaceholder(placeholderKey, statSet.getDisplayedValue(stats));
				}

				output.add(newBuilder.done(p, false));
			}

			// Passes one rendered string per configured line, in configuration order.
			cb.accept(output);
		});
	}
}
