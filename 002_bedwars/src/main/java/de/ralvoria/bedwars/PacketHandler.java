/*
 * Contract for handlers bound to one packet class, plus a static registry that maps packet classes
 * to handlers in separate inbound and outbound tables. registerAll rebuilds both tables from a
 * fixed, version-gated list. NettyPacketInjector looks up each message by its runtime class. A
 * handler returning true from handle stops the packet; false lets it continue.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.IdentityHashMap;
import java.util.Map;

public interface PacketHandler {

	Class<?> getPacketClass();

	boolean isDeferred();

	boolean handle(Object packet, PlayerPacketHandler handler) throws Exception;

	class PacketHandlerRegistry {

		/**
		 * Keys are Class objects compared by identity, so only the exact packet class matches; a
		 * subclass finds no handler.
		 */
		private static final Map<Class<?>, PacketHandler> inboundHandlers = new IdentityHashMap<>();
		private static final Map<Class<?>, PacketHandler> outboundHandlers = new IdentityHashMap<>();

		private PacketHandlerRegistry() {}

		@Nullable
		public static PacketHandler getInbound(Class<?> clazz) {
			return inboundHandlers.get(clazz);
		}

		@Nullable
		public static PacketHandler getOutbound(Class<?> clazz) {
			return outboundHandlers.get(clazz);
		}

		public static void registerAll() {
			// Clearing first makes registerAll safe to call again, replacing the whole set.
			inboundHandlers.clear();
			outboundHandlers.clear();

			register(InteractPacketHandler.class, inboundHandlers);

			register(SpectatorEntityHandler.class, outboundHandlers);

			register(SpectatorTeleportHandler.class, outboundHandlers);

			register(RespawnHandler.class, outboundHandlers);

			register(PendingHandler.class, outboundHandlers);

			// Version gates: the bulk-chunk handler only up to minor 8, the single-chunk handler
			// up to 17; on 8 both are active.
			if (VersionAdapter.getServerInfo().getMinorVersion() <= 8)
				register(PositionArrayHandler.class, outboundHandlers);
			if (VersionAdapter.getServerInfo().getMinorVersion() <= 17)
				register(PositionHandler.class, outboundHandlers);
		}

		private static void register(Class<? extends PacketHandler> clazz, Map<Class<?>, PacketHandler> dest) {
			try {
				// Needs an accessible no-arg constructor. A put with a packet class already
				// present replaces the earlier handler. Any failure stops registerAll with a
				// SecurityException.
				final PacketHandler handler = clazz.newInstance();

				dest.put(handler.getPacketClass(), handler);
			} catch (Exception e) {
				e.printStackTrace();
				throw new SecurityException("Failed to initiate " + clazz.getName());
			}
		}

	}

}
