/*
 * Spectator item that moves the player to another arena waiting in its lobby. findNextArena picks
 * a target from all arenas known to RemoteAPI; a local target is joined directly after leaving the
 * current arena, while a remote one goes through the arena manager's join. If joining locally
 * fails, the player is put back as a spectator of the old arena, or sent to the hub when that too
 * fails.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class NextRoundItemHandler extends BaseSpectatorItemHandler {

	public NextRoundItemHandler(){
		super(SpectatorItemHandlerType.NEXT_ROUND);
	}

	@Override
	public void handleUse(Spectator spectator, SpectatorItem item){
		final Player player = spectator.getPlayer();
		final Arena2 arena2 = (Arena2) spectator.getArena().getNative();
		// Null means no arena is in the lobby with a free slot; the player then only gets a fail
		// sound and message.
		final RemoteArena arena = findNextArena(arena2);

		if(arena == null){
			SoundEffects.SPECTATOR_CHANGE_ARENA_FAIL.play(player);
			MessageBuilder.ofConfig(Message.Spectator_ChangeArena_NoneAvailable).send(player);

			return;
		}

		if(arena.isLocal()){
			// remove from current
			boolean didDead = !arena2.getPlayerManager().kickPlayer(player, KickReason.SPECTATE_ITEM_NEXT_ROUND);

			if(didDead)
				spectator.kick(KickSpectatorReason.CHANGE_ARENA);

			// add to next
			final String errorMsg = ((Arena2) arena.getLocal().getNative())
					.addPlayerOrError(player, AddPlayerCause.SPECTATOR_FIND_NEXT_ROUND);

			// A non-null message means the join was refused; the player is re-added as a spectator
			// of the old arena.
			if(errorMsg != null){
				final Spectator newSpectator = arena2.getArena().addSpectator(player, SpectateReason.ARENA_CHANGE_FAILED);

				SoundEffects.SPECTATOR_CHANGE_ARENA_FAIL.play(player);
				player.sendMessage(errorMsg);

				// With no spectator slot either, the player's saved state is restored and they go
				// to the hub.
				if(newSpectator == null)
					ServiceRegistry.playerStateStore.restoreAndSendToHub(player, true);
			}
		}else
			ServiceRegistry.arenaManager.joinGivenArena(CommandSenderWrapper.wrap(spectator.getPlayer()), arena, AddPlayerCause.SPECTATOR_FIND_NEXT_ROUND);
	}

	@Override
	public boolean isVisible(Spectator spectator, SpectatorItem item){
		return spectator.getReason() != SpectateReason.DEATH;
	}

	@Nullable
	private static RemoteArena findNextArena(Arena2 current){
		Collection<RemoteArena> all = new ArrayList<>();

		// Only arenas in the lobby state with fewer players than their maximum are candidates.
		for(RemoteArena arena: RemoteAPI.get().getArenas()){
			if(arena.getStatus() == ArenaStatus.LOBBY
					&& arena.getPlayersCount() < arena.getMaxPlayers())
				all.add(arena);
		}

		if(all.isEmpty())
			return null;

		// Arenas with the same players per team as the current one are preferred, but any
		// candidate is used if none match.
		final Collection<RemoteArena> sametype = all.stream()
				.filter((arena) -> arena.getPlayersPerTeam() == current.getPlayersPerTeam())
				.collect(Collectors.toList());

		if(!sametype.isEmpty())
			all = sametype;

		// The fullest candidate wins, e.g. lobbies with 3 and 6 players give the one with 6.
		return all.stream()
				.max(Comparator.comparingInt(RemoteArena::getPlayersCount))
				.orElse(null);
	}

}
