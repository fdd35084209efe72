/*
 * Packs two ints into one long, low half first, and splits longs back, singly or as arrays in low,
 * high order; crc32 is a separate checksum helper.
 */
package de.ralvoria.bedwars;

import java.util.zip.CRC32;

public class BitPacking {
	
	public static long crc32(byte[] data){
		final CRC32 crc32 = new CRC32();
		crc32.update(data);
		return crc32.getValue();
	}

	public static long pack(int a, int b){
		// Masking keeps a negative a from sign-extending into the high half: pack(-1, 2) gives
		// 0x2FFFFFFFF.
		return (a & 0xFFFFFFFFL) | (((long) b) << 32);
	}

	public static int lowInt(long packed){
		return (int) packed;
	}

	public static int highInt(long packed){
		return (int) (packed >> 32);
	}

	public static int[] toInts(long[] packed){
		final int[] unpacked = new int[packed.length * 2];

		for(int i = 0; i < packed.length; i++){
			unpacked[i * 2    ] = (int) packed[i];
			unpacked[i * 2 + 1] = (int) (packed[i] >> 32);
		}

		return unpacked;
	}

	public static long[] toLongs(int[] unpacked){
		// An odd length cannot be split into pairs.
		if(unpacked.length % 2 != 0)
			throw new IllegalArgumentException("array must be subtractable by 2");

		final long[] packed = new long[unpacked.length / 2];

		for(int i = 0; i < packed.length; i++)
			packed[i] = (unpacked[i * 2] & 0xFFFFFFFFL) | ((long) unpacked[i * 2 + 1]) << 32;

		return packed;
	}

}
