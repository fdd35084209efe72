/*
 * Each use of the item moves a spectator's fly speed to the next configured speed option. It then
 * shows every option label in the action bar with the chosen one highlighted, and plays a sound
 * whose pitch rises with the chosen option's position.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ChangeSpeedItemHandler extends SpectatorItemHandlerBase {

	public ChangeSpeedItemHandler(){
		super(SpectatorItemHandlerType.CHANGE_SPEED);
	}

	@Override
	public void handleUse(Spectator spec, SpectatorItem item){
		if(ConfigValue.spectator_changespeed_types.size() == 0) return;

		final Player p = spec.getPlayer();
		// The current option is found by exact float comparison. A fly speed that matches no
		// option restarts the cycle at the first option.
		final SpeedOption currentOption = findOptionByFlySpeed(p.getFlySpeed());
		SpeedOption newOption = currentOption != null ? nextOption(currentOption) : ConfigValue.spectator_changespeed_types.get(0);
		String description = "";
		int description_i = 0;

		for(int i = 0; i < ConfigValue.spectator_changespeed_types.size(); i++){
			final SpeedOption option = ConfigValue.spectator_changespeed_types.get(i);

			// SpeedOption does not override equals, so this matches the very list entry picked
			// above. Unselected labels are shown in gray with their own colors stripped, separated
			// by black bars.
			if(option.equals(newOption)){
				description += option.label;
				description_i = i;
			} else
				description += ChatColor.GRAY+ NumberUtil.stripColors(option.label);

			if(i+1 < ConfigValue.spectator_changespeed_types.size())
				description += ChatColor.BLACK+" | ";
		}

		p.setFlySpeed(ParseUtil.toFraction(newOption.speed));

		// Pitch runs from 1.0 for the first option to 2.0 for the last. With three options, index
		// 1 gives 1/2 + 1 = 1.5.
		SoundType.SPECTATOR_CHANGE_SPEED.play(p, description_i / ((float) ConfigValue.spectator_changespeed_types.size()-1) + 1.f);
		VersionAdapter.getServerInfo().sendActionBar(p, description);
	}

	@Override
	public boolean isVisible(Spectator spec, SpectatorItem item){
		return true;
	}

	// static

	@Nullable
	private static SpeedOption findOptionByFlySpeed(float flySpeed){
		for(SpeedOption option:ConfigValue.spectator_changespeed_types){
			if(ParseUtil.toFraction(option.speed) == flySpeed)
				return option;
		}

		return null;
	}

	private static SpeedOption nextOption(SpeedOption option){
		int i = ConfigValue.spectator_changespeed_types.indexOf(option);

		// Wraps to the start. With three options, index 2 advances to 3, which is out of range, so
		// 0 is used.
		if(++i >= ConfigValue.spectator_changespeed_types.size())
			i = 0;

		return ConfigValue.spectator_changespeed_types.get(i);
	}

	// class

	public static class SpeedOption {
		public final String label;
		public final float speed;

		public SpeedOption(String label, float speed){
			this.label = label;
			this.speed = speed;
		}
	}

}
