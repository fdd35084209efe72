/*
 * Spectator item that moves the player's fly speed to the next configured speed option, wrapping
 * from the last back to the first. The current option is found from the player's present fly
 * speed, the next one is applied, and the action bar lists every option with the chosen one in its
 * own colours and the rest in grey. A sound plays whose pitch rises with the chosen option's
 * position.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Comparator;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ChangeSpeedItemHandler extends BaseSpectatorItemHandler {

	public ChangeSpeedItemHandler(){
		super(SpectatorItemHandlerType.CHANGE_SPEED);
	}

	@Override
	public void handleUse(Spectator spectator, SpectatorItem item){
		// With no options configured the item does nothing, which also keeps get(0) below from
		// failing.
		if(Config2.spectator_changespeed_types.isEmpty())
			return;

		final Player player = spectator.getPlayer();
		// Null when every option is faster than the current fly speed; the first option is then
		// used.
		final SpeedOption current = findClosestOption(player.getFlySpeed());
		SpeedOption next;
		int nextIndex = 0;

		if(current != null)
			next = nextOption(current);
		else
			next = Config2.spectator_changespeed_types.get(0);

		// create message
		String message = "";

		for(int i = 0; i < Config2.spectator_changespeed_types.size(); i++){
			final SpeedOption option = Config2.spectator_changespeed_types.get(i);

			// SpeedOption does not override equals, so this matches by identity, which holds
			// because next comes from the same list.
			if(option.equals(next)){
				message += option.label;

				nextIndex = i;
			}else
				message += ChatColor.GRAY + NumberFormatter.stripColor(option.label);

			if((i + 1) < Config2.spectator_changespeed_types.size())
				message += ChatColor.BLACK + " | ";
		}

		// Pitch runs from 1 to 2: with three options, index 0 gives 1.0, index 1 gives 1.5 and
		// index 2 gives 2.0.
		player.setFlySpeed(next.getNormalizedSpeed());
		SoundEffects.SPECTATOR_CHANGE_SPEED.play(
				player, player.getLocation(),
				1f + (float) nextIndex / (float) (Config2.spectator_changespeed_types.size() - 1),
				null);
		ServerVersion.getNms().sendActionBar(player, message);
	}

	@Override
	public boolean isVisible(Spectator spectator, SpectatorItem item){
		return true;
	}

	@Nullable
	private static SpeedOption findClosestOption(float speed){
		// Picks the fastest option whose normalized speed is at or below the given speed; e.g.
		// options 0.2 and 0.5 with speed 0.3 give 0.2.
		return Config2.spectator_changespeed_types.stream()
				.filter(opt -> opt.getNormalizedSpeed() <= speed)
				.max(Comparator.comparingDouble(SpeedOption::getNormalizedSpeed))
				.orElse(null);
	}

	private static SpeedOption nextOption(SpeedOption opt){
		// indexOf plus one, wrapping to 0 past the end, so the options cycle.
		int i = Config2.spectator_changespeed_types.indexOf(opt) + 1;

		if(i >= Config2.spectator_changespeed_types.size())
			i = 0;

		return Config2.spectator_changespeed_types.get(i);
	}

	public static class SpeedOption {

		public final String label;
		public final float speed;

		public SpeedOption(String label, float speed){
			this.label = label;
			this.speed = speed;
		}

		/**
		 * Clamps the configured speed to 0..10 and scales it to Bukkit's 0..1 fly speed range: 4
		 * gives 0.4, 15 gives 1 and -2 gives 0.
		 */
		public float getNormalizedSpeed(){
			if(speed < 0f)
        return 0;

      if(speed > 10f)
        return 1f;

      return speed / 10f;
		}
	}

}
