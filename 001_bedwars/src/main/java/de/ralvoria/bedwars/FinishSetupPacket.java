package de.ralvoria.bedwars;

import java.io.IOException;

/**
 * Web service to server: the choices made on the setup page, to be applied to the configs
 * (answered with a FinishSetupResultPacket).
 */
public class FinishSetupPacket implements ServerConnection.Packet {

	public static final byte ID = 5;

	public boolean metrics;
	public String ipDisplay;
	/**
	 * As written on the page, e.g. "dd.mm.yyyy".
	 */
	public String dateFormat;
	/**
	 * The name of a ConfigTypes.PerformanceLevel.
	 */
	public String performance;
	/**
	 * The name of a message file, without ".yml".
	 */
	public String language;
	public boolean languagePerUser;
	public StorageInfo storageInfo;
	public TemplateType template;

	@Override
	public byte getId() {
		return ID;
	}

	@Override
	public void write(DataOutput2 output) throws IOException {
		// The write order must match read field for field.
		output.writeBoolean(this.metrics);
		output.writeString(this.ipDisplay);
		output.writeString(this.dateFormat);
		output.writeString(this.performance);
		output.writeString(this.language);
		output.writeBoolean(this.languagePerUser);
		// Sent as the enum name. read uses valueOf, so a name unknown to the receiver throws
		// IllegalArgumentException.
		output.writeString(this.template.name());

		// The storage settings reuse the DatabaseTestPacket encoding and come last, mirroring
		// read.
		final DatabaseTestPacket storage = new DatabaseTestPacket();

		storage.storageInfo = this.storageInfo;
		storage.write(output);
	}

	@Override
	public void read(DataInput2 input) throws IOException {
		this.metrics = input.readBoolean();
		this.ipDisplay = input.readString();
		this.dateFormat = input.readString();
		this.performance = input.readString();
		this.language = input.readString();
		this.languagePerUser = input.readBoolean();
		this.template = TemplateType.valueOf(input.readString());

		// the storage settings are sent in the form of a DatabaseTestPacket
		final DatabaseTestPacket storage = new DatabaseTestPacket();

		storage.read(input);
		this.storageInfo = storage.storageInfo;
	}
}
