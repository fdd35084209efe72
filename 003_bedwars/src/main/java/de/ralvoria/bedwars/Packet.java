/*
 * Base of all packet types: getType names the subclass, and read must consume exactly what write
 * emits.
 */
package de.ralvoria.bedwars;

import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

public abstract class Packet {
	
	abstract public PacketType getType();
	
	abstract public void write(BufferedWriteStream stream);
	abstract public void read(BufferedReadStream stream);
	
}
