/*
 * Routes a received rejoin packet to one of two callbacks by its kind. The cast assumes the kind
 * matches the packet class, and any other kind falls through the switch and is ignored.
 */
package de.ralvoria.bedwars;

public interface RejoinPacketHandler {
	
	public void onRejoinReply(RejoinReplyPacket data) throws Exception;
	public void onRejoinRequest(RejoinRequestPacket data) throws Exception;
	
	public default void handlePacket(SerializableData data0) throws Exception{
		switch(data0.getKind()){
			case REJOIN_REPLY:
				this.onRejoinReply((RejoinReplyPacket) data0);
				break;
				
			case REJOIN_REQUEST:
				this.onRejoinRequest((RejoinRequestPacket) data0);
				break;
		}
	}
}
