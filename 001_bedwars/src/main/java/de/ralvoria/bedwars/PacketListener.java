package de.ralvoria.bedwars;

/**
 * Receives the packets that the web service sends during a setup session (see ServerConnection).
 */
public abstract class PacketListener {

	public abstract void onSessionResult(SetupResultPacket packet);

	public abstract void onDatabaseTest(DatabaseTestPacket packet);

	public abstract void onFinishSetup(FinishSetupPacket packet);

	public abstract void onDownloadResponse(DownloadResponsePacket packet);

	/**
	 * Passes a received packet to the method of its kind.
	 */
	public void handle(ServerConnection.Packet packet) {
		// An unknown packet kind throws instead of being dropped, so each new packet kind needs
		// its own branch here.
		if (packet instanceof SetupResultPacket)
			onSessionResult((SetupResultPacket) packet);
		else if (packet instanceof DatabaseTestPacket)
			onDatabaseTest((DatabaseTestPacket) packet);
		else if (packet instanceof FinishSetupPacket)
			onFinishSetup((FinishSetupPacket) packet);
		else if (packet instanceof DownloadResponsePacket)
			onDownloadResponse((DownloadResponsePacket) packet);
		else
			throw new IllegalArgumentException("Unexpected packet " + packet.getClass().getSimpleName());
	}
}
