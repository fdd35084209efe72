/*
 * Gives lobby players a one-row chest GUI for voting on the arena to play and keeps open vote GUIs
 * up to date. Using the item plays a sound and calls openVoteGui, which fires a PlayerOpenUIEvent
 * and, unless it is cancelled, opens a newly filled VoteArenaGUI. The pool-update, vote and quit
 * listeners call refreshVoteGuis, which reopens the GUI only for arena players who are currently
 * viewing a VoteArenaGUI.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.event.arena.ArenaVotingPoolUpdateEvent;
import de.ralvoria.bedwars.api.event.player.PlayerArenaVoteEvent;
import de.ralvoria.bedwars.api.event.player.PlayerOpenUIEvent;
import de.ralvoria.bedwars.api.event.player.PlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public class VoteArenaLobbyItem extends BaseLobbyItemHandler implements Listener {

	public VoteArenaLobbyItem(){
		super(LobbyItemHandlerType.VOTE_ARENA);

		// Registering here is what routes the three event handlers below to this instance.
		Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);
	}

	@Override
	public void handleUse(Player player, Arena arena, LobbyItem item){
		SoundEffects.LOBBY_VOTEARENA_OPEN.play(player);
		openVoteGui(arena, player);
	}

	@Override
	public boolean isVisible(Player player, Arena arena, LobbyItem item){
		// The item is shown only for arenas whose native Arena2 uses VOTING regeneration.
		return ((Arena2) arena.getNative()).getRegenerationType() == RegenerationType.VOTING;
	}

    @EventHandler(priority=EventPriority.LOWEST)
    public void onPlayerQuitArena(PlayerQuitArenaEvent e){
        if(e.getArena().getStatus() == ArenaStatus.LOBBY && e.getArena().getVoting() != null){
            // Only a leaving player with a recorded choice triggers a refresh; players who never
            // voted leave the GUIs alone.
            if(e.getArena().getVoting().getChoice(e.getPlayer()) != null)
            	refreshVoteGuis(e.getArena());
        }
    }

    @EventHandler
    public void onVotingPoolUpdate(ArenaVotingPoolUpdateEvent e){
    	// The one-tick delay rebuilds the GUIs after the event has finished, so they read the
    	// updated voting state.
    	Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> refreshVoteGuis(e.getArena()), 1L);
    }

    /**
     * Because ignoreCancelled is true, cancelled votes never reach this handler and cause no
     * refresh.
     */
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true)
    public void onPlayerArenaVote(PlayerArenaVoteEvent e){
    	Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> refreshVoteGuis(e.getArena()), 1L);
    }

    private void openVoteGui(Arena arena, Player pl){
		ChestGUI gui = new ChestGUI(1, MessageBuilder.ofConfig(Message.GUI_VoteArena_Title).done(pl));
		// The current choice is read once, before the GUI is filled, and decides which icon glows
		// and which click counts as already voted.
		Arena choice = arena.getVoting().getChoice(pl);

		// call event
		PlayerOpenUIEvent e = new PlayerOpenUIEvent(pl, gui, PlayerOpenUIEvent.UIType.LOBBY_VOTE_ARENA);
		Bukkit.getPluginManager().callEvent(e);

		if(e.isCancelled())
			return;

		new VoteArenaGUI(pl).fillVoteItems(arena, pl, choice).open(pl);
    }

    private void refreshVoteGuis(Arena arena){
    	for(Player pl : arena.getPlayers()){
    		// Checking the stored open GUI means nobody gets a vote GUI forced open; only players
    		// already viewing one see it rebuilt.
    		final GUI gui = (GUI) ServiceRegistry.playerMetadata.get(pl, PlayerAction.MetadataKey.OPEN_GUI);

    		if(gui instanceof VoteArenaGUI)
    			openVoteGui(arena, pl);
        }
    }

    static class VoteArenaGUI extends ChestGUI {

    	VoteArenaGUI(Player pl){
    		super(1, MessageBuilder.ofConfig(Message.GUI_VoteArena_Title).done(pl));
    	}

    	VoteArenaGUI fillVoteItems(Arena arena, Player pl, Arena choice){
			final Collection<Arena> pool = arena.getVoting().getActivePool();
			// Sets how many placeholder panes are added below. Example: a pool of 3 with a maximum
			// of 5 gives usedSlots 3, so 2 red panes fill the row.
			final int usedSlots = Math.min(pool.size(), Config2.arenavoting_maxarenas);

			for(Arena candidate : pool){
				Collection<Player> votingPlayers = arena.getVoting().getVoters(candidate);

				ItemStack item = candidate.getIcon();

				item = ItemUtils.setLore(item,
					"" + ChatColor.YELLOW + candidate.getEnabledTeams().size() + ChatColor.GOLD + "x" + ChatColor.YELLOW + candidate.getPlayersPerTeam(),
					ChatColor.GOLD + MessageBuilder.ofConfig(Message.ArenaVoting_MinPlayers).done(pl) + " " + ChatColor.YELLOW + candidate.getMinPlayers(),
					"",
					MessageBuilder.ofConfig(Message.GUI_VoteArena_Votes).setPlaceholder("number", "" + votingPlayers.size()).done(pl)
				);

				if(choice == candidate)
					item = ItemUtils.setGlow(item, true);

				addItem(item, (whoClicked, leftClick, shiftClick) -> {
					// This compares against the choice captured when the GUI was filled; after a
					// vote, the one-tick refresh rebuilds the GUI with the new choice.
					if(candidate == choice){
						SoundEffects.LOBBY_VOTEARENA_ALREADYVOTED.play(pl);
						return;
					}

					// If setChoice refuses the vote, no sound is played.
					if(!arena.getVoting().setChoice(pl, candidate))
						return;

					SoundEffects.LOBBY_VOTEARENA_VOTE.play(pl);
				});
			}

			// fill the remaining slots with not voteable items
			for(int i=0; i < Config2.arenavoting_maxarenas - usedSlots; i++){
				addItem(ItemUtils.setDisplayName(
					ItemFactory.create(MaterialMapping.RED_STAINED_GLASS_PANE),
					ChatColor.RED + "乂"
				), (whoClicked, leftClick, shiftClick) ->
					SoundEffects.LOBBY_VOTEARENA_NOTVOTEABLE.play(pl));
			}

			formatAnyRow(CenterFormat.ALIGNED);

			// Any slots still free after the items are placed and centred are filled with blank
			// white panes.
			fillSpace(ItemUtils.setDisplayName(
				ItemFactory.create(MaterialMapping.WHITE_STAINED_GLASS_PANE),
				" "
			));

    		return this;
    	}
    }
}
