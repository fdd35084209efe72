package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Web service to server: the content of a file that a DownloadRequestPacket asked for.
 */
public class DownloadResponsePacket implements ServerConnection.Packet {

	public static final byte ID = 8;

	public long id;
	/**
	 * Null if the download failed.
	 */
	public byte[] data;

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		output.writeLong(this.id);
		// A presence flag comes before the array, so a null data (a failed download) survives the
		// round trip. read checks the flag in the same order.
		output.writeBoolean(this.data != null);

		if (this.data != null)
			output.writeByteArray(this.data);
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.id = input.readLong();
		this.data = input.readBoolean() ? input.readByteArray() : null;
	}
}
