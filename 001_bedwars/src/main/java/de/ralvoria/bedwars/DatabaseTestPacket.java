package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Web service to server: try to connect to the given database (answered with a DatabaseTestResultPacket).
 */
public class DatabaseTestPacket implements ServerConnection.Packet {

	public static final byte ID = 3;

	public int sessionId;
	public StorageInfo storageInfo;

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		output.writeInt(this.sessionId);
		output.writeString(this.storageInfo.getType().name());

		if (this.storageInfo.getType() == StatsUuidIndex.LOCAL)
			return;

		output.writeString(this.storageInfo.getHost());
		output.writeShort(this.storageInfo.getPort());
		output.writeString(this.storageInfo.getDatabase());
		output.writeString(this.storageInfo.getUsername());
		output.writeString(this.storageInfo.getPassword());
		output.writeBoolean(this.storageInfo.isUseSSL());
		output.writeBoolean(this.storageInfo.isAuthenticate());
		output.writeBoolean(this.storageInfo.isEncrypt());
		output.writeBoolean(this.storageInfo.isIntegratedSecurity());
		output.writeString(this.storageInfo.getAuthDatabase());
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.sessionId = input.readInt();
		this.storageInfo = new StorageInfo();
		this.storageInfo.readFrom(input);
	}
}
