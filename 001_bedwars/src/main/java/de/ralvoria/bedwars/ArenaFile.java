/*
 * Persists arena block data to a file and reads it back. save writes a fixed magic header and a
 * format byte uncompressed, then hands a deflate-compressed stream to the inherited writeTo. When
 * writing completes it closes that stream and runs the caller's callback. load checks the same
 * header and accepts format bytes from 0 up to FORMAT_COMPRESSED. For the compressed format it
 * inflates the rest of the file into memory before passing it to ArenaData.read.
 */
package de.ralvoria.bedwars;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import lombok.Getter;
import lombok.SneakyThrows;

import org.bukkit.Location;

public class ArenaFile extends ArenaData {


	@Getter private final File file;

	public ArenaFile(File file,  int blockCountX, int blockCountY, int blockCountZ) {
		super(blockCountX, blockCountY, blockCountZ);
		this.file = file;
	}

	public ArenaFile(File file, ServerVersion serverVersion, long whenSaved, int blockCountX, int blockCountY, int blockCountZ) {
		super(blockCountX, blockCountY, blockCountZ);
		this.file = file;
	}
	
	@SneakyThrows
	public void save(Location origin, Runnable onComplete, Consumer<Long> timeoutDisabler) {
		// check if old one exists
		if (this.file.exists())
			this.file.delete();
		
		this.file.createNewFile();

		final FileOutputStream fos = new FileOutputStream(this.file);

		fos.write(MAGIC);
		fos.write(FORMAT_COMPRESSED);

		// Only bytes written through this stream are compressed; the header above stays readable
		// without inflating.
		final DataOutput2 output = new DataOutput2(new DeflaterOutputStream(fos, new Deflater(COMPRESSION_LEVEL)));

		super.writeTo(output, origin, new Runnable() {

			@Override
			public void run() {
				try {
					// Closing here finishes the compressed stream once the write reports
					// completion; onComplete still runs if close fails, since the exception is
					// only printed.
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				onComplete.run();
			}

		}, timeoutDisabler);
	}

	@Override
	public void writeTo(DataOutput2 output, Location origin, Runnable onCompleted, Consumer<Long> timeoutDisabler){
		// The plain writeTo is blocked so that callers go through save, which writes the header
		// and compression the file format needs.
		throw new UnsupportedOperationException();
	}

	@SneakyThrows
	public static LoadResult load(File file, int blockStoreBatchSize, int blockStoreMaxPending) {
		if (!file.exists())
			return new LoadResult(LoadStatus.ERROR_FILE_NOT_FOUND, "?");

		FileInputStream is = null;

		try {
			is = new FileInputStream(file);

			DataInput2 input = new DataInput2(is);
			
			// check magic
			if (!Arrays.equals(MAGIC, input.readByteArray(MAGIC.length))) {
				input.close();

				return new LoadResult(LoadStatus.ERROR_INVALID_MAGIC, "?");
			}

			// get version
			final int version = input.readByte();

			// Version 0 is read uncompressed from the same stream and 1 means the rest is
			// deflated; anything else, such as 2, is rejected.
			if (version < 0 || version > FORMAT_COMPRESSED) {
				input.close();

				return new LoadResult(LoadStatus.ERROR_FILE_VERSION_UNSUPPORTED, "?");
			}

			input = null;

			if (version == 0)
				input = new DataInput2(is);
			else {
				// The whole inflated payload is read into memory so the file stream can be closed
				// right away instead of being held while records are read.
				final byte[] data = IOUtil.readBytes(new InflaterInputStream(is), -1, true);

				input = new DataInput2(new ByteArrayInputStream(data));
				is.close();

				is = null;
			}

			return ArenaData.read(input, blockStoreBatchSize, blockStoreMaxPending);
		} catch (Exception e) {
			// On any failure the file stream is closed and the exception rethrown; is is null once
			// the compressed data has been buffered.
			if (is != null)
				is.close();

			throw e;
		}
	}

	public static final byte FORMAT_COMPRESSED = 0x01;

	/**
	 * Deflater level on the 0 to 9 scale.
	 */
	private static final byte COMPRESSION_LEVEL = 5;

	private static final byte[] MAGIC = { 0x4d, 0x61, 0x72, 0x63, 0x65, 0x6c, 0x79, 0x73,
			0x52, 0x67, 0x6e, 0x53, 0x79, 0x73, 0x74, 0x65, 0x6d };
}
