package de.ralvoria.bedwars;

public class FlagResetHandler implements PacketHandler {

	@Override
	public Class<?> getTargetClass(){
		return PacketClassRegistry.positionPacketClass;
	}

	@Override
	public boolean isOutbound(){
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerNetworkHandler networkHandler){
		// Clearing respawning before respawned() makes respawned() run once per activation.
		// FlagSetHandler must set it again before the next call.
		if(networkHandler.isRespawning()){
			networkHandler.setRespawning(false);
			networkHandler.respawned();
		}

		return false;
	}
}
