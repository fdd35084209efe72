package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.event.player.PlayerTeamChangeEvent;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * Lobby item that opens the team selector: one item per enabled team of the arena, showing its
 * members, and a click on it selects that team. Open selectors are refreshed whenever the teams of
 * the arena change.
 */
public class LobbyTeamSelectItem extends BaseLobbyItemHandler implements Listener {

	public LobbyTeamSelectItem(){
		super(LobbyItemHandlerType.SELECT_TEAM);

		// Registered here, so team changes and quits refresh open selectors.
		Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);
	}

	@Override
	public void handleUse(Player player, Arena arena, LobbyItem item){
		new TeamSelectGUI(arena, player).open(player);
	}

	@Override
	public boolean isVisible(Player player, Arena arena, LobbyItem item){
		return true;
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerTeamChange(PlayerTeamChangeEvent e){
		// one tick later, so that the member lists already hold the change
		Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> refreshGuis(e.getArena()), 1L);
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerQuitArena(PlayerQuitArenaEvent e){
		// Only quits while the arena is in the lobby refresh the selectors, one tick later like
		// team changes.
		if(e.getArena().getStatus() == ArenaStatus.LOBBY)
			Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> refreshGuis(e.getArena()), 1L);
	}

	private void refreshGuis(Arena arena){
		for(Player pl : arena.getPlayers()){
			// only players who look at a team selector get it rebuilt
			final GUI gui = (GUI) ServiceRegistry.playerMetadata.get(pl, PlayerAction.MetadataKey.OPEN_GUI);

			// Reopening builds a new selector with the current members in place of the open one.
			if(gui instanceof TeamSelectGUI)
				new TeamSelectGUI(arena, pl).open(pl);
		}
	}

	/**
	 * The teams in the order of "gui-selectteam-sortation"; teams it doesn't name come after them,
	 * in their natural order.
	 */
	private static List<Team> getSortedTeams(Arena arena){
		final List<Team> teams = new ArrayList<>();

		for(Team team : Config2.gui_selectteam_sortation){
			// Teams the arena doesn't enable, and repeats in the configured order, are skipped.
			if(arena.getEnabledTeams().contains(team) && !teams.contains(team))
				teams.add(team);
		}

		// Team.VALUES fills in the remaining enabled teams in its own order.
		for(Team team : Team.VALUES){
			if(arena.getEnabledTeams().contains(team) && !teams.contains(team))
				teams.add(team);
		}

		return teams;
	}

	/**
	 * A separate subclass so that refreshGuis can recognise an open team selector.
	 */
	static class TeamSelectGUI extends ChestGUI {

		TeamSelectGUI(Arena arena, Player player){
			// Rows are the team count divided by WIDTH, rounded up, kept between 1 and MAX_HEIGHT;
			// e.g. 10 teams and a WIDTH of 9 give (10 + 8) / 9 = 2.
			super(Math.max(1, Math.min(MAX_HEIGHT, (arena.getEnabledTeams().size() + WIDTH - 1) / WIDTH)),
					MessageBuilder.ofConfig(Message.GUI_SelectTeam_Title).done(player));

			for(Team team : getSortedTeams(arena)){
				final List<Player> members = arena.getPlayersInTeam(team);

				// Selects the team for the player the selector was built for, not for whoClicked.
				addItem(createTeamItem(arena, player, team, members), (whoClicked, leftClick, shiftClick) -> {
					// plays the sounds and sends the messages of the outcome
					((Arena2) arena.getNative()).getPlayersHandler().selectTeam(player, team);
				});
			}

			if(Config2.gui_selectteam_centered)
				formatAnyRow(CenterFormat.CENTRALIZED_EVEN);

			// filled after centering, so that only the slots still empty get the background
			if(Config2.gui_selectteam_backgroundmaterial.getType() != Material.AIR)
				fillSpace(ItemUtils.setDisplayName(Config2.gui_selectteam_backgroundmaterial.clone(), " "));
		}

		private static ItemStack createTeamItem(Arena arena, Player player, Team team, List<Player> members){
			// An empty team uses its own lore lines.
			final List<String> lines = members.isEmpty()
					? Config2.gui_selectteam_teammaterial_lore_empty
					: Config2.gui_selectteam_teammaterial_lore;
			final List<String> lore = new ArrayList<>();

			for(String line : lines){
				// a line with {eachplayer} stands for one line per member
				if(line.contains("{eachplayer}")){
					for(Player member : members){
						lore.add(MessageBuilder.ofString(Config2.gui_selectteam_teammaterial_lore_eachplayer)
								.setPlaceholder("name", member.getDisplayName())
								.done(player));
					}

					// The {eachplayer} line itself is not added; only its member lines are.
					continue;
				}

				lore.add(MessageBuilder.ofString(line)
						.setPlaceholder("players", "" + members.size())
						.setPlaceholder("allplayers", "" + arena.getPlayersCount())
						.setPlaceholder("maxplayers", "" + arena.getMaxPlayers())
						.setPlaceholder("teams", "" + arena.getEnabledTeams().size())
						.setPlaceholder("maxplayersperteam", "" + arena.getPlayersPerTeam())
						.done(player));
			}

			// Cloned, so applying the team color leaves the configured item unchanged.
			ItemStack item = ItemUtils.applyTeamColor(Config2.gui_selectteam_teammaterial.clone(), team);

			// The team's chat color goes in front of its name.
			item = ItemUtils.setDisplayName(item, team.getBungeeChatColor() + team.getDisplayName(player));
			item = ItemUtils.setLore(item, lore);

			return item;
		}
	}
}
