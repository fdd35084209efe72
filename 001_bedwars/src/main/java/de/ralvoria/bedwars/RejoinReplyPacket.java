package de.ralvoria.bedwars;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;

import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.tools.Validate;

import java.util.UUID;

/**
 * Carries the player, the echoed session and the outcome; an issue name follows on the wire only
 * when refused.
 */
public class RejoinReplyPacket extends RejoinPacket {

	public UUID playerUUID;
	public short session;
	public boolean permitted;
	public RejoinPlayerIssue issue;

	@Override
	public RejoinPacketType getType() {
		return RejoinPacketType.REJOIN_REPLY;
	}

	@Override
	public void readFrom(final ByteArrayDataInput in) {
		this.playerUUID = readUuid(in);
		this.session = in.readShort();

		// Assigns and tests permitted in one step; when refused, an issue name that byName does
		// not know fails validation.
		if (!(this.permitted = in.readBoolean())) {
			this.issue = RejoinPlayerIssue.byName(in.readUTF());

			Validate.isTrue(this.issue != null, "Read unknown rejoin issue");
		}
	}

	@Override
	public void writeTo(final ByteArrayDataOutput out) {
		writeUuid(out, this.playerUUID);
		out.writeShort(this.session);
		out.writeBoolean(this.permitted);

		// Mirrors readFrom: the issue is written only for a refusal.
		if (!this.permitted)
			out.writeUTF(this.issue.name());
	}
}
