/*
 * Outbound handler for the bulk chunk packet: it reads parallel x and z arrays from fields "a" and
 * "b" and reports each pair as a position. The packet is never stopped.
 */
package de.ralvoria.bedwars;

public class PositionArrayHandler implements PacketHandler {

	@Override
	public Class<?> getPacketClass() {
		return NmsReflection.mapChunkBulkPacketClass;
	}

	@Override
	public boolean isDeferred() {
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerPacketHandler handler) throws Exception {
		final int[] x = (int[]) ReflectionUtil.getFieldValue(getPacketClass(), "a", packet);
		final int[] z = (int[]) ReflectionUtil.getFieldValue(getPacketClass(), "b", packet);
		final int length = Math.min(x.length, z.length);

		// Uses the shorter array, so lengths 3 and 2 report two positions without overrunning
		// either array.
		for (int i = 0; i < length; i++)
			handler.handlePosition(x[i], z[i]);

		return false;
	}

}
