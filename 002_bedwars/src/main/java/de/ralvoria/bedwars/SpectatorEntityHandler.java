/*
 * Outbound handler for entity packets: when the entity id belongs to a spectator in the receiving
 * player's world and the arena is not in END_LOBBY, the packet's field "c" is set to byte 0 before
 * it is sent. The packet is always forwarded after that, never dropped.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

public class SpectatorEntityHandler implements PacketHandler {

	@Override
	public Class<?> getPacketClass() {
		return NmsReflection.entityPacketClass;
	}

	@Override
	public boolean isDeferred() {
		return false;
	}

	@Override
	public boolean handle(Object packet, PlayerPacketHandler connection) throws Exception {
		final int entityId = ReflectionUtil.getAccessibleField(getPacketClass(), "a").getInt(packet);
		final SpectatorImpl spectator = SpectatorManager.getSpectatorByEntityId(connection.getPlayer().getWorld(), entityId);

		// Outside END_LOBBY only; in that status the packet is left untouched.
		if (spectator != null && spectator.getArena().getStatus() != ArenaStatus.END_LOBBY)
			ReflectionUtil.getAccessibleField(getPacketClass(), "c").set(packet, (byte) 0);

		return false;
	}

}
