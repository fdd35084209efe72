/*
 * Base for server-to-server packets: each subclass names its type and writes and reads its own
 * fields in the same order. sourceServer is filled by the receiver from the envelope, not from the
 * packet body.
 */
package de.ralvoria.bedwars;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;

import java.util.UUID;

public abstract class RejoinPacket {

	public String sourceServer; // set automatically when the packet is received

	public abstract RejoinPacketType getType();

	public abstract void readFrom(ByteArrayDataInput in);
	public abstract void writeTo(ByteArrayDataOutput out);

	protected static UUID readUuid(final ByteArrayDataInput in) {
		// A UUID takes 16 bytes, most significant long first, matching writeUuid.
		return new UUID(in.readLong(), in.readLong());
	}

	protected static void writeUuid(final ByteArrayDataOutput out, final UUID uuid) {
		out.writeLong(uuid.getMostSignificantBits());
		out.writeLong(uuid.getLeastSignificantBits());
	}
}
