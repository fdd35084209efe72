/*
 * Provides the lobby item that opens a one-row chest menu for voting on the next arena. The item
 * is visible only while the arena uses voting regeneration and voting is active. Using the item
 * plays a sound and opens the menu. Each click moves the player's vote to the clicked entry and
 * then reopens the menu for every arena player who has a vote menu open, so all of them see the
 * new counts. A player who leaves a lobby after voting triggers the same refresh.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.event.player.PlayerOpenUIEvent;
import de.ralvoria.bedwars.api.event.player.PlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public class LobbyVoteArenaItem extends BaseLobbyItemHandler implements Listener {

    public LobbyVoteArenaItem(){
        super(LobbyItemHandlerType.VOTE_ARENA);

        // The listener is registered in the constructor, so quit events reach this handler only
        // through this call.
        Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);
    }

    @Override
    public void handleUse(Player p, Arena arena, LobbyItem item){
        SoundEffects.LOBBY_VOTEARENA_OPEN.play(p);

        openVoteGui((Arena2) arena.getNative(), p);
    }

    @Override
    public boolean isVisible(Player p, Arena arena, LobbyItem item){
        final Arena2 a = (Arena2) arena.getNative();

        return a.getRegenerationType() == RegenerationType.VOTING && a.votingActive;
    }

    @EventHandler
    public void onPlayerQuitArena(PlayerQuitArenaEvent e){
        // Only quits from an arena in lobby state by a player who held a vote cause the open menus
        // to be rebuilt; any other quit leaves them as they are.
        if(e.getArena().getStatus() != ArenaStatus.LOBBY)
            return;

        final Arena2 arena = (Arena2) e.getArena().getNative();

        if(arena.getVote(e.getPlayer()) == null)
            return;

        refreshVoteGuis(arena);
    }

    private void openVoteGui(Arena2 a, Player p){
        final ChestGUI gui = new ChestGUI(1,
                MessageBuilder.ofConfig(Message.GUI_VoteArena_Title)
                .done(p));
        // The vote is read before the menu is built so the builder can make the player's current
        // choice glow.
        final Arena2.VoteEntry currentvote = a.getVote(p);

        final PlayerOpenUIEvent e = new PlayerOpenUIEvent(p, gui, PlayerOpenUIEvent.UIType.LOBBY_VOTE_ARENA);

        // A listener that cancels the event stops the menu from opening.
        Bukkit.getPluginManager().callEvent(e);
        if(e.isCancelled())
            return;

        new VoteArenaGui(p)
                .buildItems(a, p, currentvote)
                .open(p);
    }

    private void refreshVoteGuis(Arena2 a){
        for(Player p:a.getPlayers()){
            // The open-menu metadata decides who is refreshed: players with no menu open, or with
            // a different menu, are skipped, so no one has a menu forced on them.
            final Optional<?> gui = Optional.ofNullable(ServiceRegistry.playerMetadata.get(p, PlayerAction.MetadataKey.OPEN_GUI));

            if(!gui.isPresent() || !(gui.get() instanceof VoteArenaGui))
                continue;

            openVoteGui(a, p);
        }
    }


    class VoteArenaGui extends ChestGUI {

        VoteArenaGui(Player p){
            super(1,
                    MessageBuilder.ofConfig(Message.GUI_VoteArena_Title)
                    .done(p));
        }

        VoteArenaGui buildItems(final Arena2 a, Player p, Arena2.VoteEntry currentvote){
            // Each lore line is built from the entry's team data. For example, 4 enabled teams of
            // 2 players shows "4x2", followed by the minimum player count and the current vote
            // total.
            for(final Arena2.VoteEntry entry:a.voteEntries){
                ItemStack i = entry.team.getIcon();

                i = ItemUtils.setLore(i,
                        "" + ChatColor.YELLOW + entry.team.getTeamData().getEnabledTeams().size() +
                                ChatColor.GOLD + "x" +
                                ChatColor.YELLOW + entry.team.getPlayersPerTeam(),
                        ChatColor.GOLD + MessageBuilder.ofConfig(Message.ArenaVoting_MinPlayers).done(p)
                                + " " + ChatColor.YELLOW + entry.team.getMinPlayers(),
                        "",
                        MessageBuilder.ofConfig(Message.GUI_VoteArena_Votes)
                                .setPlaceholder("number", "" + entry.votes.size())
                                .done(p));

                if(currentvote != null && currentvote.equals(entry))
                    i = ItemUtils.setGlow(i, true);

                // The handler uses the vote captured when this menu was built, and every click
                // ends in refreshVoteGuis, which rebuilds the menu from the new state. Clicking
                // the entry already chosen removes the player and adds them back to the same
                // entry, and plays only the already-voted sound.
                addItem(i, (_p, rightClick, shiftClick) -> {
                    boolean already = false;

                    if(currentvote != null){
                        if(currentvote.team.equals(entry.team)){
                            already = true;
                            SoundEffects.LOBBY_VOTEARENA_ALREADYVOTED.play(p);
                        }

                        currentvote.votes.remove(p);
                    }

                    entry.votes.add(p);

                    if(!already)
                        SoundEffects.LOBBY_VOTEARENA_VOTE.play(p);
                    refreshVoteGuis(a);
                });
            }

            // Pads the row with unvotable red panes up to the configured maximum. For example, a
            // maximum of 5 with 3 entries adds 2 panes; with more entries than the maximum the
            // loop does not run.
            for(int i = 0; i < (Config2.arenavoting_maxarenas-a.voteEntries.size()); i++){
                addItem(ItemUtils.setDisplayName(ItemBuilder.create(ItemType.RED_STAINED_GLASS_PANE), ChatColor.RED + "乂"), (_p, rightClick, shiftClick) ->
                        SoundEffects.LOBBY_VOTEARENA_NOTVOTEABLE.play(p));
            }

            // Centering runs before filling so the white filler panes take only the slots left
            // free around the centered items.
            formatAnyRow(CenterFormat.ALIGNED);
            fillSpace(ItemUtils.setDisplayName(ItemBuilder.create(ItemType.WHITE_STAINED_GLASS_PANE), " "));
            return this;
        }
    }
}
