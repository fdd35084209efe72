/*
 * Spectator item that opens a one-row chest GUI with a head for every player in each enabled team.
 * Clicking a head teleports the spectator to that player. The GUI is built in the first callback
 * of asyncTaskRunner.runAsync and opened in the second, after a cancellable PlayerOpenUIEvent.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerOpenUIEvent;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ViewPlayersItemHandler extends BaseSpectatorItemHandler {

	public ViewPlayersItemHandler(){
		super(SpectatorItemHandlerType.VIEW_PLAYERS);
	}

	@Override
	public void handleUse(Spectator spectator, SpectatorItem item){
		final Player player = spectator.getPlayer();
		final Arena2 arena = (Arena2) spectator.getArena().getNative();

		ServiceRegistry.asyncTaskRunner.runAsync(
			() -> {
				final ChestGUI gui = new ChestGUI(1, MessageBuilder
						.ofConfig(Message.GUI_Spectator_Teleporter).done(player));

				// add player-heads
				for(Team team: arena.getTeamData().getEnabledTeams()){
					// Each head is named with the team's colour and the player's display name.
					for(Player p: arena.getPlayerManager().getTeamPlayers(team)){
						final ItemStack head =
								ItemUtils.setDisplayName(
										ItemUtils.getPlayerHead(p, 1),
										team.getBungeeChatColor() + BukkitLookup.getPlayerDisplayName(p));

						gui.addItem(head, (cplayer, clickType, itemStack) -> {
							// The target must still be in this arena when clicked; otherwise the
							// click does nothing.
							final Arena2 pArena = ServiceRegistry.arenaManager.getArenaOfPlayer(p);

							// check if player is still in the arena
							if(pArena == null || !pArena.equals(arena))
								return;

							// teleport to player
							pArena.teleport(player, p.getLocation());
							SoundEffects.SPECTATOR_TELEPORT_USE.play(player);
						});
					}
				}

				// format center
				if(Config2.gui_spectatortp_centered)
					gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN);

				// fill up empty space
				gui.fillSpace(
						ItemUtils.setDisplayName(Config2.gui_spectatortp_backgroundmaterial, " "));

				return gui;
			},
			(gui) -> {
				// The spectator may have left while the GUI was built, in which case nothing
				// opens.
				if(!spectator.isPresent())
					return;

				final PlayerOpenUIEvent event =	new PlayerOpenUIEvent(player, gui, PlayerOpenUIEvent.UIType.SPECTATOR_VIEW_PLAYERS);

				Bukkit.getPluginManager().callEvent(event);
				if(event.isCancelled())
					return;

				SoundEffects.SPECTATOR_TELEPORT_OPEN.play(player);
				gui.open(player);
			});
	}

	@Override
	public boolean isVisible(Spectator spectator, SpectatorItem item){
		// Spectators watching after their death see this item only when the config allows it.
		return spectator.getReason() != SpectateReason.DEATH || Config2.spectator_tp_gui_visible_on_death_spectate;
	}

}
