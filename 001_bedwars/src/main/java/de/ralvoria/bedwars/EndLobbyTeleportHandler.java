/*
 * Sets field "c" of each PacketClassRegistry.entityPacketClass packet to byte 0 when the packet's
 * entity id belongs to a spectator in the receiving player's world. It leaves the packet alone for
 * other entities and, when endlobby_tptolobby is on, for spectators whose arena is in END_LOBBY.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

public class EndLobbyTeleportHandler implements PacketHandler {

	@Override
	public Class<?> getTargetClass(){
		return PacketClassRegistry.entityPacketClass;
	}

	@Override
	public boolean isOutbound(){
		return false;
	}

	@Override
	public boolean handle(Object packet, PlayerNetworkHandler networkHandler){
		try{
			// The entity id in field "a" is matched against the spectators of the player's current
			// world.
			final int id = ReflectionUtil.findField(getTargetClass(), "a").getInt(packet);
			final PlayerSession session = SpectatorManager.getSpectatorByEntityId(networkHandler.getPlayer().getWorld(), id);

			if(session == null || (Config2.endlobby_tptolobby && session.getArena().getStatus() == ArenaStatus.END_LOBBY))
				return false;

			ReflectionUtil.findField(getTargetClass(), "c").set(packet, (byte) 0);
			return false;
		}catch(Throwable t){
			// Reflection failures are rethrown unchanged, not wrapped, so callers see the original
			// exception type.
			throw sneakyThrow(t);
		}
	}

	// rethrows checked reflection exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
