/*
 * Reports each chunk in a bulk chunk packet to networkHandler.chunkSent, pairing x and z
 * coordinates by index from two parallel arrays.
 */
package de.ralvoria.bedwars;

public class PositionArrayHandler implements PacketHandler {

	@Override
	public Class<?> getTargetClass(){
		return PacketClassRegistry.mapChunkBulkPacketClass;
	}

	@Override
	public boolean isOutbound(){
		return true;
	}

	@Override
	public boolean handle(Object packet, PlayerNetworkHandler networkHandler){
		final int[] xChunks = (int[]) ReflectionUtil.getFieldValue(getTargetClass(), "a", packet);
		final int[] zChunks = (int[]) ReflectionUtil.getFieldValue(getTargetClass(), "b", packet);

		// Stops at the shorter array, so an unmatched trailing coordinate is dropped.
		for(int i = 0, minLength = Math.min(xChunks.length, zChunks.length); i < minLength; i += 1){
			networkHandler.chunkSent(xChunks[i], zChunks[i]);
		}

		return false;
	}
}
