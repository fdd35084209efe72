package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Server to web service: the outcome of a DatabaseTestPacket, with the error if it failed.
 */
public class DatabaseTestResultPacket implements ServerConnection.Packet {

	public static final byte ID = 4;

	public int sessionId;
	public boolean success;
	public boolean hasErrorMessage;
	public String errorMessage;
	public boolean hasStackTrace;
	public String stackTrace;

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		output.writeInt(this.sessionId);
		output.writeBoolean(this.success);
		output.writeBoolean(this.hasErrorMessage);

		if (this.hasErrorMessage)
			output.writeString(this.errorMessage != null ? this.errorMessage : "");

		output.writeBoolean(this.hasStackTrace);

		if (this.hasStackTrace)
			output.writeString(this.stackTrace != null ? this.stackTrace : "");
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.sessionId = input.readInt();
		this.success = input.readBoolean();
		this.hasErrorMessage = input.readBoolean();
		this.errorMessage = this.hasErrorMessage ? input.readString() : null;
		this.hasStackTrace = input.readBoolean();
		this.stackTrace = this.hasStackTrace ? input.readString() : null;
	}
}
