package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Server to web service: how applying the finished setup went.
 */
public class FinishSetupResultPacket implements ServerConnection.Packet {

	public static final byte ID = 6;

	/**
	 * success, already_running, error_template or error_misc
	 */
	public String status;

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		// Sent as a plain string, so both sides must use the same status names listed above.
		output.writeString(this.status);
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.status = input.readString();
	}
}
