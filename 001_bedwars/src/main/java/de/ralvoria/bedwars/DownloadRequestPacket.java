package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Server to web service: fetch the file at the url for the server (answered with a DownloadResponsePacket of the same id).
 */
public class DownloadRequestPacket implements ServerConnection.Packet {

	public static final byte ID = 7;

	/**
	 * Pairs this request with the DownloadResponsePacket that carries the same id.
	 */
	public long id;
	public String url;

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		// The write order (id, then url) must match read.
		output.writeLong(this.id);
		output.writeString(this.url);
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.id = input.readLong();
		this.url = input.readString();
	}
}
