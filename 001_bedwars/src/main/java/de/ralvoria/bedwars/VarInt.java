/*
 * Encodes ints in one to five bytes and decodes them again, over byte arrays or
 * DataInput/DataOutput streams. The first byte holds continuation bit 0x80, sign bit 0x40 and six
 * value bits. Each further byte holds a continuation bit and seven more bits.
 */
package de.ralvoria.bedwars;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

import lombok.SneakyThrows;

public class VarInt {

	/**
	 * Negative values are stored as their bitwise complement with the sign bit set, so -1 becomes
	 * the single byte 0x40. 100 becomes 0xA4 0x01: low bits 36 with continuation, then 1.
	 */
	public static byte[] encodeVarInt(int data){
    ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte b = (byte)((data >> 25) & 0x40);
		int flip = (data >> 31);
		data ^= flip;
		b |= (byte)(data & 0x3F);
		data >>= 6;
		if(data != 0){
			b |= 0x80;
			do {
				out.write(b);
				b = (byte)(data & 0x7F);
				data >>= 7;
				b |= (byte)(data != 0 ? 0x80 : 0x00);
			} while (data != 0);
		}
		out.write(b);

    try {
      out.close();
    } catch(IOException e){
      e.printStackTrace();
    }

		return out.toByteArray();
	}

	/**
	 * Returns the offset just past the value, paired with the value, or null when a continuation
	 * bit points past the end of the array. For example, 0xA4 0x01 at offset 0 gives (2, 100).
	 */
	public static Map.Entry<Integer, Integer> readVarIntAt(byte[] data, int offset){
		int b = data[ offset ];
		final int sign = (b >> 6) & 1;
		int out = (b & 0x3F);
		if((b & 0x80) != 0){
			offset += 1;
			if(offset >= data.length)
				return null;
			b = data[ offset ];
			out |= (b & 0x7F) << 6;

			if((b & 0x80) != 0){
				offset += 1;
				if(offset >= data.length)
					return null;
				b = data[ offset ];
				out |= (b & 0x7F) << 13;

				if((b & 0x80) != 0){
					offset += 1;
					if(offset >= data.length)
						return null;
					b = data[ offset ];
					out |= (b & 0x7F) << 20;

					if((b & 0x80) != 0){
						offset += 1;
						if(offset >= data.length)
							return null;
						b = data[ offset ];
						out |= (b & 0x7F) << 27;
					}
				}
			}
		}

		offset ++;

		// Xor with -sign complements the bits back for negatives and leaves positives unchanged.
		return new AbstractMap.SimpleEntry<Integer, Integer>(offset, out ^ (-sign));
	}

	@SneakyThrows
	public static void writeVarInt(int data, DataOutput out){
		byte b = (byte)((data >> 25) & 0x40);
		int flip = (data >> 31);
		data ^= flip;
		b |= (byte)(data & 0x3F);
		data >>= 6;
		if(data != 0){
			b |= 0x80;
			do {
				out.write(b);
				b = (byte)(data & 0x7F);
				data >>= 7;
				b |= (byte)(data != 0 ? 0x80 : 0x00);
			} while (data != 0);
		}
		out.write(b);
	}

	@SneakyThrows
	public static int readVarInt(DataInput in){
		byte b = in.readByte();
		final int sign = (b >> 6) & 1;
		int out = (b & 0x3F);
		if((b & 0x80) != 0){
			b = in.readByte();
			out |= (b & 0x7F) << 6;

			if((b & 0x80) != 0){
				b = in.readByte();
				out |= (b & 0x7F) << 13;

				if((b & 0x80) != 0){
					b = in.readByte();
					out |= (b & 0x7F) << 20;

					if((b & 0x80) != 0)
						out |= (in.readByte() & 0x7F) << 27;
				}
			}
		}
		return out ^ (-sign);
	}

	/**
	 * out needs room for up to five bytes per value; returns the number of bytes written.
	 */
	public static int encodeVarInts(int[] data, int dataOffset, int dataLength, byte[] out, int outOffset){
		final int start = outOffset;
		byte[] encoded;
		for(int i=0; i < dataLength; i++){
			encoded = encodeVarInt(data[ dataOffset ++ ]);
			System.arraycopy(encoded, 0, out, outOffset, encoded.length);
			outOffset += encoded.length;
		}

		return outOffset - start;
	}

	/**
	 * Returns the number of ints decoded; a value that starts before end is read whole even if it
	 * runs past end.
	 */
	public static int decodeVarInts(byte[] data, int inOffset, int inLength, int[] out, int outOffset){
		final int start = outOffset;
		final int end = inOffset + inLength;
		Map.Entry<Integer, Integer> result;
		while(inOffset < end){
			result = readVarIntAt(data, inOffset);
			inOffset = result.getKey();

			out[ outOffset ++ ] = result.getValue();
		}

		return outOffset - start;
	}
}
