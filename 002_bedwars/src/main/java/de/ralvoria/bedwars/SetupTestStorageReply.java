package de.ralvoria.bedwars;

import java.io.IOException;

public class SetupTestStorageReply extends Packet {
	
	// writer
	public int requestId;
	public boolean success;
	public boolean hasError, hasStackTrace;
	public String errorMessage, stackTrace;
	
	@Override
	public PacketType getType(){
		return PacketType.SETUP_TEST_STORAGE_REPLY;
	}
	
	@Override
	protected void writeData(final NbtOutputWrapper out) throws IOException {
		// Wire order is fixed: id, success flag, then the error and stack trace only when success
		// is false, each behind its own presence flag.
		out.writeInt(requestId);
		out.writeBoolean(success);
		// A successful reply ends after the success flag, so errorMessage and stackTrace are never
		// written then.
		if(!success){
			out.writeBoolean(hasError);
			if(hasError)
				out.writeString(errorMessage);
			
			out.writeBoolean(hasStackTrace);
			if(hasStackTrace)
				out.writeString(stackTrace);
		}
	}
	
	@Override
	protected void readData(final NbtInputWrapper in) throws IOException {
		throw new UnsupportedOperationException();
	}
}
