/*
 * Outbound answer to a database test for the session id it came with; reading is unsupported.
 * Order written: session id, success, then only on failure a flag plus optional text for the error
 * message and the same for the stack trace.
 */
package de.ralvoria.bedwars;

import java.io.IOException;

public class DatabaseTestResultPacket implements ServerConnection.Packet {
	
	public static final byte ID = 4;
	
	// writer
	public int sessionId;
	public boolean success;
	public boolean hasErrorMessage, hasStackTrace;
	public String errorMessage, stackTrace;
	
	@Override
	public byte getId(){
		return ID;
	}
	
	@Override
	public void write(final DataOutput2 out) throws IOException {
		out.writeInt(sessionId);
		out.writeBoolean(success);
		if(!success){
			out.writeBoolean(hasErrorMessage);
			if(hasErrorMessage)
				out.writeString(errorMessage);
			
			out.writeBoolean(hasStackTrace);
			if(hasStackTrace)
				out.writeString(stackTrace);
		}
	}
	
	@Override
	public void read(final DataInput2 in) throws IOException {
		throw new UnsupportedOperationException();
	}
}
