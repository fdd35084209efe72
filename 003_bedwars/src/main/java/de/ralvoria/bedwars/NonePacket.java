/*
 * Packet of type NONE with no payload: write emits nothing and read consumes nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class NonePacket extends Packet {

	@Override
	public PacketType getType() {
		return PacketType.NONE;
	}

	@Override
	public void write(BufferedWriteStream stream) {
	}

	@Override
	public void read(BufferedReadStream stream) {
	}
}
