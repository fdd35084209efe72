/*
 * Common base for the built-in spectator item handlers: each subclass is built from a
 * SpectatorItemHandlerType, whose id and the plugin instance go to the parent constructor.
 * registerHandlers hands one new instance of each of four concrete handlers to the game API.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandler;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;

public abstract class BaseSpectatorItemHandler extends SpectatorItemHandler {

    private final SpectatorItemHandlerType type;

    public BaseSpectatorItemHandler(SpectatorItemHandlerType type){
        super(type.getId(), MBedwars.instance);
        this.type = type;
    }

    @Override
    public SpectatorItemHandlerType getType(){
        return type;
    }

    /**
     * Each call creates fresh handler instances and registers all four with the API.
     */
    public static void registerHandlers(){
        GameAPI.get().registerSpectatorItemHandler(new ChangeSpeedItemHandler());
        GameAPI.get().registerSpectatorItemHandler(new LeaveItemHandler());
        GameAPI.get().registerSpectatorItemHandler(new NextRoundItemHandler());
        GameAPI.get().registerSpectatorItemHandler(new ViewPlayersItemHandler());
    }
}
