// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a buffer that packets are written to and read from.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public class PacketDataSerializer {

    private final ByteBuf source;

    public PacketDataSerializer(ByteBuf source) {
        this.source = source;
    }

    /** Writes a string (length, then UTF-8 bytes). */
    public PacketDataSerializer a(String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

        l(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Writes a variable-length int. */
    public PacketDataSerializer l(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }

        source.writeByte(value);
        return this;
    }

    int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;

        // There is no five-byte limit here, while the server throws on a longer VarInt.
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);

        return value;
    }

    public String readName() {
        final byte[] bytes = new byte[readVarInt()];

        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int readMethod() {
        return readVarInt();
    }

    public static <T> T writeByte(Object... args) {
        return null;
    }
    public static <T> T k(Object... args) {
        return null;
    }
}
