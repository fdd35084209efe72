/*
 * Stores a skin's data and signature bytes for an owner UUID in a small binary file and reads them
 * back. The file holds, in order, the header string, a version byte, the owner as a string, then
 * the data and signature arrays, and load checks the header and version before reading the rest.
 * Every constructed instance registers itself in a static cache keyed by owner, which load
 * consults before touching any file.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public class SkinData {

	private final static String HEADER = "MCSKIN";
	private final static byte VERSION = 0;

	private final File file;
	private final UUID owner;
	private final byte[] data, signature;

	private final static Map<UUID, SkinData> cache = new SoftHashMap<>();

	public SkinData(File file, UUID owner, byte[] data, byte[] signature) {
		this.file = file;
		this.owner = owner;
		this.data = data;
		this.signature = signature;

		cache.put(owner, this);
	}

	public void save() {
		final DataFile dataFile = new DataFile(this.file);
		dataFile.createOnWrite = false;

		try {
			// If opening fails the stream is null, and the resulting exception is caught and
			// printed.
			final BufferedWriteStream stream = dataFile.openWrite(DataFile.WriteMode.CLEAR);

			stream.writeString(HEADER);
			stream.writeByte(VERSION);
			stream.writeString(this.owner.toString());
			stream.writeByteArray(this.data);
			stream.writeByteArray(this.signature);

			stream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Nullable
	public static SkinData load(final File file, final UUID owner) {
		// A cached entry wins regardless of the file argument; a freshly loaded instance is cached
		// under the owner read from the file, not the owner requested.
		if (cache.containsKey(owner))
			return cache.get(owner);

		final DataFile dataFile = new DataFile(file);
		dataFile.createOnWrite = false;

		if (dataFile.exists()) {
			try {
				final BufferedReadStream stream = dataFile.openRead();

				// check header
				if (!stream.readString().equals(HEADER)) {
					stream.close();
					return null;
				} else if (stream.readByte() != VERSION) {
					stream.close();
					return null;
				}

				// read skin data
				final UUID _owner = UUID.fromString(stream.readString());
				final byte[] _data = stream.readByteArray();
				final byte[] _signature = stream.readByteArray();

				stream.close();

				return new SkinData(file, _owner, _data, _signature);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	public File getFile(){
		return this.file;
	}

	public UUID getOwner(){
		return this.owner;
	}

	public byte[] getData(){
		return this.data;
	}

	public byte[] getSignature(){
		return this.signature;
	}
}
