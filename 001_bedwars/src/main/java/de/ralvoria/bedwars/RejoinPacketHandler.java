/*
 * Routes a decoded packet to one of two handlers by its type; each cast relies on the subclass
 * returning its own constant from getType.
 */
package de.ralvoria.bedwars;

public interface RejoinPacketHandler {

	void handleRejoinReply(RejoinReplyPacket packet) throws Exception;
	void handleRejoinRequest(RejoinRequestPacket packet) throws Exception;

	default void handlePacket(final RejoinPacket packet) throws Exception {
		switch (packet.getType()) {
		case REJOIN_REPLY:
			handleRejoinReply((RejoinReplyPacket) packet);
			break;
		case REJOIN_REQUEST:
			handleRejoinRequest((RejoinRequestPacket) packet);
			break;
		}
	}
}
