/*
 * Outbound handler for the single chunk packet: it reads the chunk x and z and reports them as a
 * position. The field names depend on the server's minor version. On 8 and older, a packet whose
 * "d" flag is set and whose inner data mask is zero is skipped. The packet itself always
 * continues.
 */
package de.ralvoria.bedwars;

public class PositionHandler implements PacketHandler {

	@Override
	public Class<?> getPacketClass() {
		return NmsReflection.mapChunkPacketClass;
	}

	@Override
	public boolean isDeferred() {
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerPacketHandler handler) throws Exception {
		int x, z;

		// From 17 the coordinates sit in fields "b" and "c"; before that in "a" and "b".
		if (VersionAdapter.getServerInfo().getMinorVersion() >= 17) {
			x = (int) ReflectionUtil.getFieldValue(getPacketClass(), "b", packet);
			z = (int) ReflectionUtil.getFieldValue(getPacketClass(), "c", packet);
		} else {
			// skip packets whose data mask is empty
			if (VersionAdapter.getServerInfo().getMinorVersion() <= 8) {
				// The mask is only checked when this flag is true; when it is false the packet is
				// reported without looking at the mask.
				final boolean g = (boolean) ReflectionUtil.getFieldValue(getPacketClass(), "d", packet);

				if (g) {
					final Object c = ReflectionUtil.getFieldValue(getPacketClass(), "c", packet);
					final int dataMask = (int) ReflectionUtil.getFieldValue(c.getClass(), "b", c);

					if (dataMask == 0)
						return false;
				}
			}

			x = (int) ReflectionUtil.getFieldValue(getPacketClass(), "a", packet);
			z = (int) ReflectionUtil.getFieldValue(getPacketClass(), "b", packet);
		}

		// Reaching here means the packet was not skipped; one position is reported per packet.
		handler.handlePosition(x, z);

		return false;
	}

}
