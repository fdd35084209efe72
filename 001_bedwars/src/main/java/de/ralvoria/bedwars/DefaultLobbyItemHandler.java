package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandler;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;

/**
 * Base of the plugin's own lobby item handlers: the id is the one of the type (e.g.
 * bedwars:vote_arena) and the plugin is MBedwars.
 */
public abstract class DefaultLobbyItemHandler extends LobbyItemHandler {

	private final LobbyItemHandlerType type;

	public DefaultLobbyItemHandler(LobbyItemHandlerType type){
		super(type.getId(), MBedwars.instance);

		this.type = type;
	}

	@Override
	public LobbyItemHandlerType getType(){
		return this.type;
	}
}
