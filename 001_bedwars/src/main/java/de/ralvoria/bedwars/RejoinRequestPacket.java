package de.ralvoria.bedwars;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;

import de.ralvoria.bedwars.api.arena.RejoinPlayerCause;

import java.util.UUID;

/**
 * Asks a server whether a player may rejoin a named arena; wire order is UUID, arena name,
 * session, cause name.
 */
public class RejoinRequestPacket extends RejoinPacket {

	public UUID playerUUID;
	public String arenaName;
	public short session;
	public RejoinPlayerCause cause;

	@Override
	public RejoinPacketType getType() {
		return RejoinPacketType.REJOIN_REQUEST;
	}

	@Override
	public void readFrom(final ByteArrayDataInput in) {
		this.playerUUID = readUuid(in);
		this.arenaName = in.readUTF();
		this.session = in.readShort();

		try {
			// An unrecognised cause name becomes UNKNOWN instead of failing the whole packet.
			this.cause = RejoinPlayerCause.valueOf(in.readUTF());
		} catch(Exception e) {
			this.cause = RejoinPlayerCause.UNKNOWN;
		}
	}

	@Override
	public void writeTo(final ByteArrayDataOutput out) {
		writeUuid(out, this.playerUUID);
		out.writeUTF(this.arenaName);
		out.writeShort(this.session);
		out.writeUTF(this.cause.name());
	}
}
