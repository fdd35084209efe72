/*
 * Packet of type KEY that carries one byte array, written and read whole through the stream's
 * byte-array methods; read replaces key.
 */
package de.ralvoria.bedwars;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public class KeyPacket extends Packet {

	public byte[] key;
	
	@Override
	public PacketType getType() {
		return PacketType.KEY;
	}
	
	@Override
	public void write(BufferedWriteStream stream) {
		stream.writeByteArray(key);
	}

	@Override
	public void read(BufferedReadStream stream) {
		key = stream.readByteArray();
	}
}
