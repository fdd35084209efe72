/*
 * Base for the built-in spectator item handlers: it passes the type's id and the plugin instance
 * to the parent and keeps the type for getType, while registerAll registers one instance each of
 * four built-in handlers with the game API.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandler;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;

public abstract class SpectatorItemHandlerBase extends SpectatorItemHandler {

	public SpectatorItemHandlerBase(SpectatorItemHandlerType type) {
		super(type.getId(), MBedwars.instance);

		this.type = type;
	}

	private final SpectatorItemHandlerType type;

	@Override
	public SpectatorItemHandlerType getType() {
		return type;
	}

	public static void registerAll() {
		GameAPI.get().registerSpectatorItemHandler(new ChangeSpeedItemHandler());
		GameAPI.get().registerSpectatorItemHandler(new LeaveItemHandler());
		GameAPI.get().registerSpectatorItemHandler(new NextRoundItemHandler());
		GameAPI.get().registerSpectatorItemHandler(new ViewPlayersItemHandler());
	}
}
