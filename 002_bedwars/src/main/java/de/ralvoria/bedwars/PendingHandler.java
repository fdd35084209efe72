/*
 * Outbound handler that marks the player as pending whenever a position packet is sent.
 * RespawnHandler later consumes that mark and reports a leave. The packet itself always passes on.
 */
package de.ralvoria.bedwars;

public class PendingHandler implements PacketHandler {

	@Override
	public Class<?> getPacketClass() {
		return NmsReflection.positionPacketClass;
	}

	@Override
	public boolean isDeferred() {
		return false;
	}

	@Override
	public boolean handle(Object packet, PlayerPacketHandler handler) throws Exception {
		handler.setPending(true);
		return false;
	}

}
