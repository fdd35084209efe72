/*
 * Carries the data that opens a setup session. The data is serialised as three ints followed by
 * four lists, and each list is prefixed by its length. write and read must keep the same field
 * order, because nothing in the stream marks where a field ends. Enum lists travel as constant
 * names and are rebuilt with valueOf, so both sides need matching constants; an unknown name makes
 * valueOf throw IllegalArgumentException.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;

import java.io.IOException;

/**
 * Server to web service: opens a setup session and tells the web page what it may offer (the
 * storage types, templates, message files and migration origins of this version).
 */
public class SetupStartPacket implements ServerConnection.Packet {

	/**
	 * Packet type number returned by getId.
	 */
	public static final byte ID = 1;

	public int sessionId;
	public int setupVersion;
	public int protocolVersion;
	/**
	 * The arrays start empty rather than null, so write works even when the caller never fills
	 * them.
	 */
	public StatsUuidIndex[] storageTypes = new StatsUuidIndex[0];
	public TemplateType[] templateTypes = new TemplateType[0];
	public PluginInfo[] messageFiles = new PluginInfo[0];
	public MigrationProcess.Origin[] migrationOrigins = new MigrationProcess.Origin[0];

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		// The wire order (protocol version, session id, setup version) differs from the order the
		// fields are declared in; read mirrors the wire order.
		output.writeInt(this.protocolVersion);
		output.writeInt(this.sessionId);
		output.writeInt(this.setupVersion);

		// Counts are written with writeShort and read back with readUnsignedShort, so each list
		// has to stay within 65535 entries.
		output.writeShort(this.storageTypes.length);

		for (StatsUuidIndex type : this.storageTypes)
			output.writeString(type.name());

		output.writeShort(this.templateTypes.length);

		for (TemplateType type : this.templateTypes)
			output.writeString(type.name());

		output.writeShort(this.messageFiles.length);

		for (PluginInfo info : this.messageFiles) {
			output.writeString(info.name);
			// Null locale parts and descriptions are sent as empty strings because no presence
			// flag is written. read therefore restores them as "" rather than null.
			output.writeString(info.language != null ? info.language : "");
			output.writeString(info.country != null ? info.country : "");
			output.writeString(info.description != null ? info.description : "");
		}

		// Migration origins come last, after the message files, and are sent as enum names.
		output.writeShort(this.migrationOrigins.length);

		for (MigrationProcess.Origin origin : this.migrationOrigins)
			output.writeString(origin.name());
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.protocolVersion = input.readInt();
		this.sessionId = input.readInt();
		this.setupVersion = input.readInt();

		// Each array is sized from its count before its entries are read, matching the
		// count-then-items layout of write.
		this.storageTypes = new StatsUuidIndex[input.readUnsignedShort()];

		for (int i = 0; i < this.storageTypes.length; i++)
			this.storageTypes[i] = StatsUuidIndex.valueOf(input.readString());

		this.templateTypes = new TemplateType[input.readUnsignedShort()];

		for (int i = 0; i < this.templateTypes.length; i++)
			this.templateTypes[i] = TemplateType.valueOf(input.readString());

		this.messageFiles = new PluginInfo[input.readUnsignedShort()];

		for (int i = 0; i < this.messageFiles.length; i++) {
			// Each message file gets a new PluginInfo, whose four strings are read in the order
			// write sent them.
			final PluginInfo info = new PluginInfo();

			info.name = input.readString();
			info.language = input.readString();
			info.country = input.readString();
			info.description = input.readString();
			this.messageFiles[i] = info;
		}

		this.migrationOrigins = new MigrationProcess.Origin[input.readUnsignedShort()];

		for (int i = 0; i < this.migrationOrigins.length; i++)
			this.migrationOrigins[i] = MigrationProcess.Origin.valueOf(input.readString());
	}

	/**
	 * One message file that can be picked: its name, the language and country of its locale, and a
	 * description.
	 */
	public static class PluginInfo {

		/**
		 * Unlike the other three fields, the name is written without a null substitution.
		 */
		public String name;
		public String language;
		public String country;
		public String description;
	}
}
