/*
 * Handlers bound to one packet class each; handle returns true to claim a packet so it is not
 * passed on. PacketHandlers holds one registry for inbound packets and one for outbound packets,
 * and registerAll rebuilds both.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.IdentityHashMap;
import java.util.Map;

public interface PacketHandler {

	public Class<?> getTargetClass();

	public boolean isOutbound();

	public boolean handle(Object packet, PlayerNetworkHandler networkHandler) throws Exception;

	public class PacketHandlers {

		/**
		 * Identity maps compare classes by reference, so a lookup by packet.getClass() matches
		 * only the exact class, never a subclass.
		 */
		private final static Map<Class<?>, PacketHandler> // quick access packet registry
				readHandlers = new IdentityHashMap<>(),
				writeHandlers = new IdentityHashMap<>();

		private PacketHandlers(){
		}

		@Nullable
		public static PacketHandler getReadHandler(Class<?> clazz){
			return readHandlers.get(clazz);
		}

		@Nullable
		public static PacketHandler getWriteHandler(Class<?> clazz){
			return writeHandlers.get(clazz);
		}

		public static void registerAll(){
			// Both maps are cleared first, so calling registerAll again rebuilds them instead of
			// adding to them.
			readHandlers.clear();
			writeHandlers.clear();

			register(InteractPacketHandler.class, readHandlers);
			register(EndLobbyTeleportHandler.class, writeHandlers);
			register(FallResetHandler.class, writeHandlers);
			register(FlagResetHandler.class, writeHandlers);
			register(FlagSetHandler.class, writeHandlers);
			// Two handlers are registered only on older minor versions: at or below 8, and at or
			// below 17.
			if(ServerVersion.getCurrentHandler().getMinorVersion() <= 8)
				register(PositionArrayHandler.class, writeHandlers);
			if(ServerVersion.getCurrentHandler().getMinorVersion() <= 17)
				register(CoordinatePacketHandler.class, writeHandlers);
		}

		private static void register(Class<? extends PacketHandler> clazz, Map<Class<?>, PacketHandler> map){
			try{
				// Needs an accessible no-argument constructor. A failure here throws
				// SecurityException, which stops registerAll and leaves the remaining handlers
				// unregistered.
				final PacketHandler packetHandler = clazz.newInstance();

				// A second handler for the same target class replaces the first.
				map.put(packetHandler.getTargetClass(), packetHandler);
			}catch(Exception e){
				e.printStackTrace();
				throw new SecurityException("Failed to initiate " + clazz.getName());
			}
		}
	}
}
