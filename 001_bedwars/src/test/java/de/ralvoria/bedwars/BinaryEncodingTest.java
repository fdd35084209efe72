/*
 * Checks the binary helpers. VarInt values written to an array and to a DataOutputStream must give
 * the same bytes and read back as written. Encoded sizes must follow the value's magnitude, and a
 * cut-off encoding must read as null. BitPacking must keep the signs of int pairs packed into
 * longs.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class BinaryEncodingTest {

    /**
     * Zero, -1, pairs of values on either side of sizes the next test checks, and the int
     * extremes.
     */
    private static final int[] EDGES = {
            0, -1, 63, -64, 64, -65, 8191, 8192, Integer.MAX_VALUE, Integer.MIN_VALUE
    };

    @Test
    void varIntsAreReadBackAsWrittenInArraysAndStreams() {
        // Five bytes per value is enough, since even Integer.MIN_VALUE takes five.
        final byte[] packed = new byte[EDGES.length * 5];
        final int length = VarInt.encodeVarInts(EDGES, 0, EDGES.length, packed, 0);
        final int[] unpacked = new int[EDGES.length];

        assertEquals(EDGES.length, VarInt.decodeVarInts(packed, 0, length, unpacked, 0));
        assertArrayEquals(EDGES, unpacked);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        for (int value : EDGES)
            VarInt.writeVarInt(value, out);

        // The stream encoding must equal the used part of the array encoding, byte for byte.
        assertArrayEquals(java.util.Arrays.copyOf(packed, length), bytes.toByteArray());

        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        for (int value : EDGES)
            assertEquals(value, VarInt.readVarInt(in));
    }

    @Test
    void varIntSizeFollowsTheMagnitudeAndCutOffValuesAreRefused() {
        assertArrayEquals(new byte[] { 0x40 }, VarInt.encodeVarInt(-1));
        assertEquals(1, VarInt.encodeVarInt(-64).length);
        assertEquals(2, VarInt.encodeVarInt(64).length);
        assertEquals(5, VarInt.encodeVarInt(Integer.MIN_VALUE).length);

        final byte[] large = VarInt.encodeVarInt(8192);

        // Dropping the last byte of 8192's encoding must make the read return null.
        assertNull(VarInt.readVarIntAt(java.util.Arrays.copyOf(large, large.length - 1), 0));
    }

    @Test
    void packedIntPairsKeepTheirSigns() {
        final long packed = BitPacking.pack(-1, 1);

        // The value -1 fills the low 32 bits with ones and 1 sets bit 32, which gives 0x1FFFFFFFF.
        assertEquals(0x1FFFFFFFFL, packed);
        assertEquals(-1, BitPacking.lowInt(packed));
        assertEquals(1, BitPacking.highInt(packed));

        final int[] ints = { -1, Integer.MIN_VALUE, 7, -8 };

        assertArrayEquals(ints, BitPacking.toInts(BitPacking.toLongs(ints)));
        // Three ints cannot form whole pairs, so the conversion is refused.
        assertThrows(IllegalArgumentException.class, () -> BitPacking.toLongs(new int[3]));
    }
}
