/*
 * Spectator item that plays the leave sound and then kicks the spectator with reason LEAVE.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;

import org.bukkit.entity.Player;

public class LeaveItemHandler extends SpectatorItemHandlerBase {

	public LeaveItemHandler(){
		super(SpectatorItemHandlerType.LEAVE);
	}

	@Override
	public void handleUse(Spectator spec, SpectatorItem item){
		final Player p = spec.getPlayer();

		SoundType.SPECTATOR_LEAVE.play(p);

		spec.kick(KickSpectatorReason.LEAVE);
	}

	@Override
	public boolean isVisible(Spectator spec, SpectatorItem item){
		// Hidden from players who are spectating because they died; every other spectate reason
		// shows it.
		return spec.getReason() != SpectateReason.DEATH;
	}
}
