/*
 * Opens the spectator teleporter: a chest GUI with one head for each team member in the
 * spectator's arena, named in the team colour. The GUI is built in a background task. The open
 * step then checks that the spectator is still present, fires PlayerOpenUIEvent, and opens it
 * unless the event was cancelled. A click teleports the spectator to that player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerOpenUIEvent;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ViewPlayersItemHandler extends SpectatorItemHandlerBase {

	public ViewPlayersItemHandler() {
		super(SpectatorItemHandlerType.VIEW_PLAYERS);
	}

	@Override
	public void handleUse(Spectator spectator, SpectatorItem item) {
		final Player player = spectator.getPlayer();
		final Arena arena = (Arena) spectator.getArena().getNative();

		BedwarsGlobals.backgroundExecutor.supplyAsync(() -> {
			final ChestGUI gui = new ChestGUI(1, MessageBuilder.ofConfig(MessageKey.GUI_Spectator_Teleporter).done(player));

			for(Team team:arena.getTeamManager().getTeams()) {
				for(Player target:arena.getPlayersInTeam(team)) {
					gui.addItem(ItemParser.withDisplayName(ItemParser.createPlayerHead(target, 1), team.getBungeeChatColor() + ParseUtil.getPlayerDisplayName(target)), (e, element, slot) -> {
						// Checked again at click time, because the target may have left or changed
						// arena after the GUI was built.
						final Arena currentTargetArena = BedwarsGlobals.getArenaOfPlayer(target);

						if(currentTargetArena != null && currentTargetArena.equals(arena)) {
							currentTargetArena.teleport(player, target.getLocation());

							SoundType.SPECTATOR_TELEPORT_USE.play(player);
						}
					});
				}
			}

			// option to center the items
			if(ConfigValue.gui_spectatortp_centered)
				gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN);

			// fill empty slots
			gui.fillSpace(ItemParser.withDisplayName(ConfigValue.gui_spectatortp_backgroundmaterial, " "));

			return gui;

		}, (gui) -> {
			// The spectator may have left while the GUI was being built, and then nothing is
			// opened.
			if(!spectator.isPresent())
				return;

			// call event
			final PlayerOpenUIEvent event = new PlayerOpenUIEvent(player, gui, PlayerOpenUIEvent.UIType.SPECTATOR_VIEW_PLAYERS);

			Bukkit.getPluginManager().callEvent(event);

			// Listeners can cancel the event to keep the GUI from opening; the open sound is then
			// skipped as well.
			if(event.isCancelled())
				return;

			// open
			SoundType.SPECTATOR_TELEPORT_OPEN.play(player);
			gui.open(player);
		});
	}

	@Override
	public boolean isVisible(Spectator spectator, SpectatorItem item) {
		return true;
	}

}
