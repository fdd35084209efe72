package de.ralvoria.bedwars;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Encodes integers with a variable length, so that values of a small magnitude take fewer bytes.
 * <p>
 * The first byte holds a continuation flag (bit 7), the sign flag (bit 6) and the lowest 6 bits of the magnitude;
 * every following byte holds a continuation flag and 7 more bits.
 */
public class VarIntCodec {

    /**
     * Encodes an integer as VarInt.
     */
    public static byte[] encodeVarInt(int i) {
        // Example: 100 puts 36 in the first byte with the continuation bit, then 1, giving 0xA4
        // 0x01. -1 becomes the single byte 0x40. One byte covers -64 to 63, and any int needs at
        // most 5 bytes.
        byte currByte;
        ByteArrayOutputStream barr = new ByteArrayOutputStream();
        // store the sign in bit 6 of the first byte and continue with the one's complement for negative numbers
        byte isNegative = (byte) ((i >> (Byte.SIZE * Integer.BYTES - 1)) & ((Byte.MAX_VALUE >> 1) + 1));
        // For negative i this is ~i, that is -i - 1, so shiftedVal is never negative and the loop
        // below ends.
        int shiftedVal = i ^ (i >> (Integer.SIZE - 1));
        currByte = (byte) (isNegative | (shiftedVal & (Byte.MAX_VALUE >> 1)));
        // After the first 6 bits, the rest goes out 7 bits at a time, with the continuation bit on
        // every byte but the last.
        int valRest = shiftedVal >> (Byte.SIZE - 2);
        if (valRest != 0) {
            currByte |= (byte) 0x80;
            do {
                barr.write(currByte);
                currByte = (byte) (valRest & Byte.MAX_VALUE);
                valRest >>= (Byte.SIZE - 1);
                currByte |= (valRest == 0) ? 0 : (byte) 0x80;
            } while (valRest != 0);
        }
        barr.write(currByte);
        try {
            // Closing a ByteArrayOutputStream has no effect; the catch only satisfies the checked
            // exception.
            barr.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return barr.toByteArray();
    }

    /**
     *
     * @param id Start index
     * @return A 2 member map <p>K: new start index - the end of the array <p>V: the new int
     * <p>or null if the data ends before the value is complete
     */
    public static Map.Entry<Integer, Integer> readVarIntEntry(byte[] data, int id) {
        // id must be a valid index, since only the following bytes are bounds-checked. Returns
        // null when a continuation flag points past the array end.
        byte currByte = data[id];
        // extract the sign flag from bit 6
        byte isNegative = (byte) ((currByte >> (Byte.SIZE - 2)) & 1);
        int ret = (int) (currByte & (Byte.MAX_VALUE >> 1));
        if ((currByte & 0x80) != 0) {
            if (++id >= data.length)
                return null;
            currByte = data[id];
            // The following bytes are shifted by 6, 13, 20 and 27 bits. The fifth byte's
            // continuation bit is ignored.
            ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 1 - 1));
            if ((currByte & 0x80) != 0) {
                if (++id >= data.length)
                    return null;
                currByte = data[id];
                ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 2 - 1));
                if ((currByte & 0x80) != 0) {
                    if (++id >= data.length)
                        return null;
                    currByte = data[id];
                    ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 3 - 1));
                    if ((currByte & 0x80) != 0) {
                        if (++id >= data.length)
                            return null;
                        currByte = data[id];
                        ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 4 - 1));
                    }
                }
            }
        }
        id++; // index after the last read byte
        // restore negative values
        ret ^= -isNegative;
        return new AbstractMap.SimpleEntry<>(id, ret);
    }

    /**
     * Same byte layout as encodeVarInt, written straight to the output. DataOutput.write(int)
     * keeps only the low 8 bits, so negative byte values are written as intended.
     */
    public static void writeVarInt(int i, DataOutput bbuf) throws IOException {
        byte currByte;
        // store the sign in bit 6 of the first byte and continue with the one's complement for negative numbers
        byte isNegative = (byte) ((i >> (Byte.SIZE * Integer.BYTES - 1)) & ((Byte.MAX_VALUE >> 1) + 1));
        int shiftedVal = i ^ (i >> (Integer.SIZE - 1));
        currByte = (byte) (isNegative | (shiftedVal & (Byte.MAX_VALUE >> 1)));
        int valRest = shiftedVal >> (Byte.SIZE - 2);
        if (valRest != 0) {
            currByte |= (byte) 0x80;
            do {
                bbuf.write(currByte);
                currByte = (byte) (valRest & Byte.MAX_VALUE);
                valRest >>= (Byte.SIZE - 1);
                currByte |= (valRest == 0) ? 0 : (byte) 0x80;
            } while (valRest != 0);
        }
        bbuf.write(currByte);
    }

    /**
     * Stream variant of reading a var-length coded integer
     *
     * @param bbuf the input to read from
     * @return the decoded value
     * @throws IOException if reading fails
     */
    public static int readVarInt(DataInput bbuf) throws IOException {
        // If the input ends mid-value, readByte throws EOFException.
        byte currByte = bbuf.readByte();
        // extract the sign flag from bit 6
        byte isNegative = (byte) ((currByte >> (Byte.SIZE - 2)) & 1);
        int ret = (int) (currByte & (Byte.MAX_VALUE >> 1));
        if ((currByte & 0x80) != 0) {
            currByte = bbuf.readByte();
            ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 1 - 1));
            if ((currByte & 0x80) != 0) {
                currByte = bbuf.readByte();
                ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 2 - 1));
                if ((currByte & 0x80) != 0) {
                    currByte = bbuf.readByte();
                    ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 3 - 1));
                    if ((currByte & 0x80) != 0) {
                        currByte = bbuf.readByte();
                        ret |= (int) ((currByte & (Byte.MAX_VALUE >> 0)) << ((Byte.SIZE - 1) * 4 - 1));
                    }
                }
            }
        }
        // restore negative values
        ret ^= -isNegative;
        return ret;
    }

    /**
     *
     * @param arr The array containing the values to compress
     * @param arrPos The start position
     * @param arrLen The amount of values to compress
     * @param target The target array responsible for holding the result
     * @param targetPos The start position
     * @return the amount of bytes written
     */
    public static int encodeVarInts(int[] arr, int arrPos, int arrLen, byte[] target, int targetPos) {
        // target needs room for up to 5 bytes per value from targetPos on, or arraycopy throws.
        byte[] tmpArr;
        int targetId = targetPos;
        for (int i = 0; i < arrLen; i++) {
            tmpArr = encodeVarInt(arr[arrPos++]);
            System.arraycopy(tmpArr, 0, target, targetPos, tmpArr.length);
            targetPos += tmpArr.length;
        }
        return targetPos - targetId;
    }

    /**
     *
     * @param arr The input array responsible for holding the compressed values
     * @param arrPos The start position
     * @param arrLen The length of the bytes to decompress
     * @param target The decompressed values
     * @param targetPos The start position
     * @return the amount of values decoded
     */
    /* package */ static final int decodeVarInts(byte[] arr, int arrPos, int arrLen, int[] target, int targetPos) {
        // arrLen must cover whole encoded values, and target needs room for every decoded value.
        int targetId = targetPos;
        for (int i = arrPos, end = arrPos + arrLen; i < end;) {
            Map.Entry<Integer, Integer> entry = readVarIntEntry(arr, i);
            i = entry.getKey();

            target[targetPos++] = (int) entry.getValue();
        }
        return targetPos - targetId;
    }

}
