/*
 * Outbound handler for the respawn packet: if a position packet has marked the player pending
 * since the last respawn, it clears the flag and reports a leave, so each pending mark yields at
 * most one leave.
 */
package de.ralvoria.bedwars;

public class RespawnHandler implements PacketHandler {

	@Override
	public Class<?> getPacketClass() {
		return NmsReflection.respawnPacketClass;
	}

	@Override
	public boolean isDeferred() {
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerPacketHandler handler) throws Exception {
		if (handler.isPending()) {
			handler.setPending(false);
			handler.handleLeave();
		}

		return false;
	}

}
