package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;

/**
 * The plugin's own handlers of the items in the hotbar of players who wait in an arena's lobby
 * (their ids are those of the API's LobbyItemHandlerType, e.g. bedwars:vote_arena); lobby items of
 * the config name them as their "special" handler.
 */
public class BuiltinSpectatorItems {

	private BuiltinSpectatorItems(){ }

	public static void registerAll(){
		GameAPI.get().registerLobbyItemHandler(new LobbyLeaveItem());
		GameAPI.get().registerLobbyItemHandler(new LobbyTeamSelectItem());
		GameAPI.get().registerLobbyItemHandler(new LobbyAchievementsItem());
		GameAPI.get().registerLobbyItemHandler(new LobbyStartItem());
		GameAPI.get().registerLobbyItemHandler(new VoteArenaLobbyItem());
	}
}
