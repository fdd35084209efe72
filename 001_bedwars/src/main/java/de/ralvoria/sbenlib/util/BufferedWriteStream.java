package de.ralvoria.sbenlib.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes binary values big-endian into a buffer in front of an {@link OutputStream}: bytes, ints
 * and longs, and strings and byte arrays each preceded by their length as a signed int.
 * {@link BufferedReadStream} reads them back. Everything is written out by {@link #flush()} or
 * {@link #close()}. Errors surface as {@link UncheckedIOException}.
 */
public class BufferedWriteStream implements Closeable {

	private final OutputStream out;

	public BufferedWriteStream(OutputStream out) {
		if (out == null)
			throw new IllegalArgumentException("out may not be null");

		// Nothing reaches the wrapped stream until the buffer fills or flush or close is called.
		this.out = new BufferedOutputStream(out);
	}

	/**
	 * Writes the lowest 8 bits of the value.
	 */
	public void write(int b) {
		try {
			this.out.write(b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void writeRaw(byte[] bytes) {
		try {
			this.out.write(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * There's no range check; only the lowest 8 bits are written.
	 */
	public void writeByte(int b) {
		write(b);
	}

	/**
	 * A number from 0 to 255 as one byte.
	 */
	public void writeUnsignedByte(int b) {
		if (b < 0 || b > 255)
			throw new IllegalArgumentException("Not an unsigned byte: " + b);

		write(b);
	}

	public void writeSignedInt(int i) {
		// write keeps only the lowest 8 bits, so each shift picks one byte, highest first: 258
		// gives 00 00 01 02.
		write(i >>> 24);
		write(i >>> 16);
		write(i >>> 8);
		write(i);
	}

	/**
	 * A number from 0 to 2^32 - 1 as four bytes.
	 */
	public void writeUnsignedInt(long i) {
		if (i < 0 || i > 0xFFFFFFFFL)
			throw new IllegalArgumentException("Not an unsigned int: " + i);

		// The cast keeps the bit pattern: 4294967295 is written as -1, and readUnsignedInt turns
		// it back.
		writeSignedInt((int) i);
	}

	public void writeSignedLong(long l) {
		// The high half goes first, as readSignedLong expects.
		writeSignedInt((int) (l >>> 32));
		writeSignedInt((int) l);
	}

	public void writeByteArray(byte[] bytes) {
		writeSignedInt(bytes.length);
		writeRaw(bytes);
	}

	/**
	 * A string in UTF-8.
	 */
	public void writeString(String str) {
		// The length prefix counts UTF-8 bytes, not characters: "é" takes 2.
		writeByteArray(str.getBytes(StandardCharsets.UTF_8));
	}

	public void flush() {
		try {
			this.out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		try {
			// Closing the buffer writes out what's left and closes the wrapped stream.
			this.out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
