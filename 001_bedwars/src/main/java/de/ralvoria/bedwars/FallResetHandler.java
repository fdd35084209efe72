/*
 * Overwrites the y field of PacketClassRegistry.entityTeleportPacketClass packets whose entity id
 * belongs to a spectator in the receiving player's world, unless that spectator's arena is in
 * END_LOBBY. The id and y field names are chosen by server version, and the type written to y
 * depends on the minor version.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

public class FallResetHandler implements PacketHandler {

	@Override
	public Class<?> getTargetClass(){
		return PacketClassRegistry.entityTeleportPacketClass;
	}

	@Override
	public boolean isOutbound(){
		return false;
	}

	@Override
	public boolean handle(Object packet, PlayerNetworkHandler networkHandler){
		try{
			final ServerVersion2 serverVer = ServerVersion.getCurrentHandler();

			final String idFieldName = serverVer.isAtLeast(ServerVersion.R4_20) ? "b" : "a";
			final String yFieldName = serverVer.isAtLeast(ServerVersion.R4_20) ? "d" : "c";

			int id = ReflectionUtil.findField(getTargetClass(), idFieldName).getInt(packet);
			PlayerSession session = SpectatorManager.getSpectatorByEntityId(networkHandler.getPlayer().getWorld(), id);

			if(session == null || session.getArena().getStatus() == ArenaStatus.END_LOBBY)
				return false;

			// From minor version 9 the field holds a double and gets -20; below that it holds an
			// int and gets Math.floor(-10 * 64) = -640.
			if(ServerVersion.getCurrentHandler().getMinorVersion() >= 9)
				ReflectionUtil.findField(getTargetClass(), yFieldName).setDouble(packet, -20D);
			else
				ReflectionUtil.findField(getTargetClass(), yFieldName).setInt(packet, (int) Math.floor(-10D * 64));

			return false;
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	// rethrows checked reflection exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
