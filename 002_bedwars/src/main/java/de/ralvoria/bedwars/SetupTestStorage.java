package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Inbound only: the wizard sends a storage config to test, so writing this packet is unsupported
 * and readData is the only direction.
 */
public class SetupTestStorage extends Packet {
	
	// reader
	public int requestId;
	public ConnectionConfig storage;
	
	@Override
	public PacketType getType(){
		return PacketType.SETUP_TEST_STORAGE;
	}
	
	@Override
	protected void writeData(final NbtOutputWrapper out) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected void readData(final NbtInputWrapper in) throws IOException {
		requestId = in.readInt();
		storage = new ConnectionConfig();
		storage.read(in);
	}
}
