/*
 * Outbound handler for entity teleport packets: for a spectator in the player's world, outside
 * END_LOBBY, it rewrites field "c" of the packet to -20. The packet then continues.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

public class SpectatorTeleportHandler implements PacketHandler {

	@Override
	public Class<?> getPacketClass() {
		return NmsReflection.entityTeleportPacketClass;
	}

	@Override
	public boolean isDeferred() {
		return false;
	}

	@Override
	public boolean handle(Object packet, PlayerPacketHandler connection) throws Exception {
		final int entityId = ReflectionUtil.getAccessibleField(getPacketClass(), "a").getInt(packet);
		final SpectatorImpl spectator = SpectatorManager.getSpectatorByEntityId(connection.getPlayer().getWorld(), entityId);

		// From minor 9 the field is a double and gets -20.0; older ones store -20 times 32, that
		// is -640, as an int.
		if (spectator != null && spectator.getArena().getStatus() != ArenaStatus.END_LOBBY) {
			// older versions store the coordinate as a fixed-point int (x32)
			if (VersionAdapter.getServerInfo().getMinorVersion() >= 9)
				ReflectionUtil.getAccessibleField(getPacketClass(), "c").setDouble(packet, -20.D);
			else
				ReflectionUtil.getAccessibleField(getPacketClass(), "c").setInt(packet, (int) Math.floor(-20.D*32.D));
		}

		return false;
	}

}
