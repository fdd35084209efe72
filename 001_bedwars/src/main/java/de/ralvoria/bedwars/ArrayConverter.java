package de.ralvoria.bedwars;

import java.util.zip.CRC32;

/**
 * Packs numbers into others: two ints into a long (chunk keys), longs into pairs of ints (high
 * half first) and back, and a checksum of raw bytes.
 */
public class ArrayConverter {

    public static long toLong(int first, int second){
        return ((long) first << 32) | (second & 0xFFFFFFFFL);
    }

    public static int getFirstInt(long value){
        return (int) (value >> 32);
    }

    public static int getSecondInt(long value){
        return (int) value;
    }

    public static long toKey(int chunkX, int chunkZ){
        return toLong(chunkX, chunkZ);
    }

    public static int chunkX(long key){
        return getFirstInt(key);
    }

    public static int chunkZ(long key){
        return getSecondInt(key);
    }

    public static int[] toIntArray(long[] values){
        final int[] ints = new int[values.length * 2];

        for(int i=0; i<values.length; i++){
            ints[i * 2] = getFirstInt(values[i]);
            ints[i * 2 + 1] = getSecondInt(values[i]);
        }

        return ints;
    }

    /** An odd trailing int is dropped. */
    public static long[] toLongArray(int[] values){
        final long[] longs = new long[values.length / 2];

        for(int i=0; i<longs.length; i++)
            longs[i] = toLong(values[i * 2], values[i * 2 + 1]);

        return longs;
    }

    public static long checksum(byte[] data){
        final CRC32 crc = new CRC32();

        crc.update(data);

        return crc.getValue();
    }
}
