package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * Maps packet kinds to one-byte wire ids and back, and builds empty packets to decode into.
 */
public enum RejoinPacketType {

	REJOIN_REQUEST(RejoinRequestPacket.class),
	REJOIN_REPLY(RejoinReplyPacket.class)
	;


	private final Class<? extends RejoinPacket> packetClass;

	RejoinPacketType(final Class<? extends RejoinPacket> packetClass) {
		this.packetClass = packetClass;
	}

	public byte getId() {
		// The id is the ordinal, so REJOIN_REQUEST is 0 and REJOIN_REPLY is 1; reordering
		// constants changes the wire format.
		return (byte) ordinal();
	}

	public RejoinPacket createPacket() {
		try {
			// Needs a public no-argument constructor on the packet class.
			return packetClass.getConstructor().newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	@Nullable
	public static RejoinPacketType fromId(final int id) {
		// Ids outside 0 to values().length - 1 give null; with two constants, 2 returns null.
		if (id >= 0 && id < values().length)
			return values()[id];
		else
			return null;
	}
}
