/*
 * Spectator item that plays a leave sound and then kicks the spectator with reason LEAVE.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;

import org.bukkit.entity.Player;

public class LeaveItemHandler extends BaseSpectatorItemHandler {

	public LeaveItemHandler(){
		super(SpectatorItemHandlerType.LEAVE);
	}

	@Override
	public void handleUse(Spectator spectator, SpectatorItem item){
		final Player player = spectator.getPlayer();

		SoundEffects.SPECTATOR_LEAVE.play(player);
		spectator.kick(KickSpectatorReason.LEAVE);
	}

	@Override
	public boolean isVisible(Spectator spectator, SpectatorItem item){
		// Hidden for spectators who are watching because they died, so only those who chose to
		// spectate get this exit.
		return spectator.getReason() != SpectateReason.DEATH;
	}

}
