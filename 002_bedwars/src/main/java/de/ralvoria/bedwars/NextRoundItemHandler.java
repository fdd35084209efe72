/*
 * Handles the spectator item that moves a player into another arena's next round. handleUse asks
 * findAvailableArena for a target. A local target means kicking the player from the current arena
 * and calling tryAddPlayer; a remote target goes through addPlayerToArena. If the local join
 * fails, the player is put back as a spectator of the old arena, or into the lobby when that also
 * fails.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class NextRoundItemHandler extends SpectatorItemHandlerBase {

	public NextRoundItemHandler(){
		super(SpectatorItemHandlerType.NEXT_ROUND);
	}

	@Override
	public void handleUse(Spectator spectator, SpectatorItem item){
		final Player player = spectator.getPlayer();
		final Arena arena = (Arena) spectator.getArena().getNative();
		final RemoteArena targetArena = findAvailableArena(arena);

		if(targetArena == null){
			SoundType.SPECTATOR_CHANGE_ARENA_FAIL.play(player);
			MessageBuilder.ofConfig(MessageKey.Spectator_ChangeArena_NoneAvailable).send(player);

		}else if(targetArena.isLocal()){
            // When kickPlayer returns false, the spectator is kicked with CHANGE_ARENA instead,
            // before the join attempt.
            if(!arena.kickPlayer(player, KickReason.SPECTATE_ITEM_NEXT_ROUND))
                spectator.kick(KickSpectatorReason.CHANGE_ARENA);

			// A non-null result counts as a failed join, and its text is sent to the player as the
			// error message.
			String error = ((Arena) targetArena.getLocal().getNative()).tryAddPlayer(player, AddPlayerCause.SPECTATOR_FIND_NEXT_ROUND);

			if(error != null){
				Spectator spec = arena.getSpectatorManager().addSpectator(player, SpectateReason.ARENA_CHANGE_FAILED);

				// error message display
				SoundType.SPECTATOR_CHANGE_ARENA_FAIL.play(player);
				player.sendMessage(error);

				// If the old arena does not take the player back as a spectator, they are moved to
				// the lobby, so they are not left outside every arena.
				if(spec == null)
					BedwarsGlobals.playerStateStore.moveToLobby(player, true);
			}

		}else
			BedwarsGlobals.addPlayerToArena(CommandSenderWrapper.wrap(spectator.getPlayer()), targetArena, AddPlayerCause.SPECTATOR_FIND_NEXT_ROUND);
	}

	@Override
	public boolean isVisible(Spectator spectator, SpectatorItem item){
		// The item is hidden from players who are spectating because they died.
		return spectator.getReason() != SpectateReason.DEATH;
	}

	// Find matching arena with same per-team count
	// Prefer the one with the most amount of players in it
	@Nullable
	private static RemoteArena findAvailableArena(Arena currentArena){
		Collection<RemoteArena> candidates = new ArrayList<>();

		for(RemoteArena arena:RemoteAPI.get().getArenas()){
			// Only arenas whose regeneration type fits the voting setting are candidates: VOTING
			// arenas when arena voting is on, every other type when it is off.
			if(ConfigValue.arenavoting_enabled){
				if(arena.getRegenerationType() != RegenerationType.VOTING)
					continue;
			}else{
				if(arena.getRegenerationType() == RegenerationType.VOTING)
					continue;
			}

			// A candidate must be in LOBBY status with at least one free slot. For example, 8
			// players out of 8 max is skipped.
			if(arena.getStatus() != ArenaStatus.LOBBY
					|| arena.getPlayersCount() >= arena.getMaxPlayers())
				continue;

			candidates.add(arena);
		}

		if(candidates.isEmpty())
			return null;

		// prefer the ones with matching team count
		Collection<RemoteArena> filteredCandidates = candidates.stream()
				.filter(arena -> arena.getPlayersPerTeam() == currentArena.getPlayersPerTeam())
				.collect(Collectors.toList());

		// Same team size wins over player count. With the current arena at 4 per team, A (4 per
		// team, 3 players) beats B (2 per team, 7 players). Only when no candidate matches is the
		// whole list used.
		if(!filteredCandidates.isEmpty())
			candidates = filteredCandidates;

		// select the one with the most players in it
		return candidates.stream().max(Comparator.comparingInt(RemoteArena::getPlayersCount)).orElse(null);
	}
}
