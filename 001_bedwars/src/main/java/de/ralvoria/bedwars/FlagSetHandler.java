package de.ralvoria.bedwars;

public class FlagSetHandler implements PacketHandler {

	@Override
	public Class<?> getTargetClass(){
		return PacketClassRegistry.respawnPacketClass;
	}

	@Override
	public boolean isOutbound(){
		return false;
	}

	@Override
	public boolean handle(Object packet, PlayerNetworkHandler networkHandler){
		// Arms FlagResetHandler, which calls respawned() on the next outbound position packet.
		networkHandler.setRespawning(true);
		return false;
	}
}
