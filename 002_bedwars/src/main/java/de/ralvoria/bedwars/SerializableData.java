/*
 * Base for payloads that report a RejoinMessageType and read and write themselves on Guava
 * byte-array streams; readFrom must read fields in the order writeTo wrote them.
 */
package de.ralvoria.bedwars;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;

import java.util.UUID;

public abstract class SerializableData {

    public String displayName;

    public abstract RejoinMessageType getKind();
    public abstract void readFrom(final ByteArrayDataInput stream);
    public abstract void writeTo(final ByteArrayDataOutput stream);

    /**
     * A UUID takes 16 bytes: the most significant long first, then the least, as writeUUID writes
     * them.
     */
    protected static UUID readUUID(final ByteArrayDataInput stream) {
        final long msb = stream.readLong();
        final long lsb = stream.readLong();

        return new UUID(msb, lsb);
    }

    protected static void writeUUID(final ByteArrayDataOutput stream, final UUID uuid) {
        stream.writeLong(uuid.getMostSignificantBits());
        stream.writeLong(uuid.getLeastSignificantBits());
    }
}
