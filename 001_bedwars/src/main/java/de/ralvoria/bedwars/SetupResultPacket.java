package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Web service to server: whether the setup session was created, and the address of its web page.
 */
public class SetupResultPacket implements ServerConnection.Packet {

	public static final byte ID = 2;

	public int sessionId;
	public boolean success;
	public String url;

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		output.writeInt(this.sessionId);
		output.writeBoolean(this.success);
		// A presence flag comes before the URL so that a null URL survives the trip; read must
		// keep this order: id, success, flag, string.
		output.writeBoolean(this.url != null);

		if (this.url != null)
			output.writeString(this.url);
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.sessionId = input.readInt();
		this.success = input.readBoolean();
		this.url = input.readBoolean() ? input.readString() : null;
	}
}
