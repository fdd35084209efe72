package de.ralvoria.sbenlib.util;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the binary values that {@link BufferedWriteStream} writes, big-endian: bytes, ints and
 * longs, and strings and byte arrays each preceded by their length as a signed int.
 * <p>
 * Reading from an {@link InputStream} takes exactly the bytes asked for, so the stream can be
 * handed on to another reader afterwards. Errors, including reading past the end, surface as
 * {@link UncheckedIOException}.
 */
public class BufferedReadStream implements Closeable {

	private final InputStream in;

	public BufferedReadStream(InputStream in) {
		if (in == null)
			throw new IllegalArgumentException("in may not be null");

		this.in = in;
	}

	public BufferedReadStream(byte[] data) {
		this(new ByteArrayInputStream(data));
	}

	private int readRaw() {
		try {
			final int b = this.in.read();

			// read returns -1 at the end of the stream. Turning that into EOFException lets
			// readAndCheckMagic tell the end apart from other errors.
			if (b < 0)
				throw new EOFException("Reached the end of the stream");

			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private byte[] readRaw(int length) {
		// The length comes from the stream, so a negative value is rejected before an array is
		// made.
		if (length < 0)
			throw new UncheckedIOException(new IOException("Negative length " + length));

		try {
			final byte[] bytes = new byte[length];
			int read = 0;

			// A single read may return fewer bytes than asked, so it repeats until all have
			// arrived.
			while (read < length) {
				final int n = this.in.read(bytes, read, length - read);

				if (n < 0)
					throw new EOFException("Reached the end of the stream");

				read += n;
			}

			return bytes;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public byte readByte() {
		// Values above 127 turn negative: 0xFF gives -1.
		return (byte) readRaw();
	}

	/**
	 * One byte as a number from 0 to 255.
	 */
	public int readUnsignedByte() {
		return readRaw();
	}

	public int readSignedInt() {
		// Operands run left to right, so the first byte read is the highest. For example, 00 00 01
		// 02 gives 258.
		return (readRaw() << 24) | (readRaw() << 16) | (readRaw() << 8) | readRaw();
	}

	/**
	 * Four bytes as a number from 0 to 2^32 - 1.
	 */
	public long readUnsignedInt() {
		// The mask drops the sign: -1 gives 4294967295.
		return readSignedInt() & 0xFFFFFFFFL;
	}

	public long readSignedLong() {
		// The low half is masked so its sign bit doesn't spill into the high half.
		return ((long) readSignedInt() << 32) | (readSignedInt() & 0xFFFFFFFFL);
	}

	public byte[] readByteArray() {
		return readRaw(readSignedInt());
	}

	/**
	 * A string in UTF-8.
	 */
	public String readString() {
		return new String(readByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads as many bytes as the magic has and compares them with it.
	 *
	 * @return whether they are the same; false too if the stream ends before
	 */
	public boolean readAndCheckMagic(byte[] magic) {
		final byte[] read;

		try {
			// The bytes are consumed even when they don't match.
			read = readRaw(magic.length);
		} catch (UncheckedIOException e) {
			// Only the end of the stream means "no match"; other errors are passed on.
			if (e.getCause() instanceof EOFException)
				return false;

			throw e;
		}

		for (int i = 0; i < magic.length; i++) {
			if (read[i] != magic[i])
				return false;
		}

		return true;
	}

	@Override
	public void close() {
		try {
			this.in.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
