package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Inbound only: the wizard sends a storage config to test, so writing this packet is unsupported
 * and read is the only direction.
 */
public class DatabaseTestPacket implements ServerConnection.Packet {
	
	public static final byte ID = 3;
	
	// reader
	public int sessionId;
	public StorageInfo storageInfo;
	
	@Override
	public byte getId(){
		return ID;
	}
	
	@Override
	public void write(final DataOutput2 out) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void read(final DataInput2 in) throws IOException {
		// The session id comes first, then the storage config as StorageInfo reads it; this is the
		// order on the wire.
		sessionId = in.readInt();
		storageInfo = new StorageInfo();
		storageInfo.readFrom(in);
	}
}
