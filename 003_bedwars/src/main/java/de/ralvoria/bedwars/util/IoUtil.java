/*
 * Stream and file helpers: reading a stream into a byte array, copying between streams, trimming
 * an extension, closing without errors and deleting directory trees.
 */
package de.ralvoria.bedwars.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class IoUtil {

	public static byte[] readFully(final InputStream in, final int size, final boolean failOnEOF) throws IOException {
		byte[] data = new byte[0];

		int toRead = size;
		// A size of -1 reads until end of stream; Integer.MAX_VALUE then also marks that mode for
		// the EOF check below.
		if (toRead == -1)
			toRead = Integer.MAX_VALUE;

		int offset = 0;
		while (offset < toRead) {
			int length;

			if (offset >= data.length) {
				// When full, the array grows by its length plus 1024: 1024, then 3072, then 7168
				// bytes.
				length = Math.min(toRead - offset, data.length + 1024);
				if (data.length < offset + length)
					data = Arrays.copyOf(data, offset + length);
			} else
				length = data.length - offset;

			final int read = in.read(data, offset, length);

			if (read < 0) { // EOF
				if (failOnEOF && toRead != Integer.MAX_VALUE)
					throw new EOFException("Detect premature EOF");
				else {
					// Trims unused capacity so the array length equals the bytes read.
					if (data.length != offset)
						data = Arrays.copyOf(data, offset);
					break;
				}
			}

			offset += read;
		}

		return data;
	}

	public static int copy(final InputStream input, final OutputStream output) throws IOException {
		final long count = copyLarge(input, output);
		// -1 signals a count too large for an int; the data has still been copied.
		if (count > Integer.MAX_VALUE)
			return -1;
		return (int) count;
	}

	public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
		return copyLarge(input, output, new byte[1024 * 4]);
	}

	public static long copyLarge(final InputStream input, final OutputStream output, final byte[] buffer) throws IOException {
		long count = 0;
		int n;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static String stripExtension(String s){
		// Removes the last dot and what follows it: "a.tar.gz" becomes "a.tar", and a name ending
		// in a dot stays as is.
		return s.replaceFirst("[.][^.]+$", "");
	}

	public static void closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (final IOException ioe) {
			// ignore
		}
	}

	public static void delete(File file){
		if(!file.exists())
			return;

		if(!file.isFile()){
			// Children are deleted depth-first before the directory, since File.delete only
			// removes empty directories.
			if(file.list().length == 0){
				file.delete();
			}else{
				for(File f : file.listFiles())
					delete(f);

				file.delete();
			}
		}else{
			file.delete();
		}
	}
}
