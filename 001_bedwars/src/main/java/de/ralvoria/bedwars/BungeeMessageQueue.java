package de.ralvoria.bedwars;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

// Handles an outdoing queue of messages.
// Before sending the message, it validates it.
// Additional to that, it does not require a player to send any message, as it finds any,
// if needed
public class BungeeMessageQueue implements Listener {
	/**
	 * Written as the first byte of every forwarded packet; receivers refuse packets with a higher
	 * version.
	 */
	private static final byte protocolVersion = 1;

	private final BungeeChannelListener channelListener;
	private final RejoinPacketHandler handler;
	/**
	 * Set by run(), which the listener calls once the proxy reports this server's name; until then
	 * forwarded packets are neither queued nor read.
	 */
	private boolean isRunning;
	private final Queue<QueuedMessage> writeQueue = new ConcurrentLinkedQueue<>();
	private final Queue<byte[]> readQueue = new ConcurrentLinkedQueue<>();

	public BungeeMessageQueue(final BungeeChannelListener channelListener, final RejoinPacketHandler handler) {
		this.channelListener = channelListener;
		this.handler = handler;
	}

	public void run() {
		if (this.isRunning)
			return;

		this.isRunning = true;
		// Clearing on start discards anything left over from a previous run, which is why stop()
		// leaves the queues alone.
		this.writeQueue.clear();
		this.readQueue.clear();
	}

	public void stop() {
		this.isRunning = false;
		// no need to clear the data, as run() will do it for us
	}

	/**
	 * Outgoing messages must flow before the queue runs, because the GetServer query that starts
	 * it is sent through here.
	 */
	public void tick() {
		// outgoing messages are always processed, incoming ones only while running
		sendOutgoing();

		if (!this.isRunning)
			return;

		dispatchIncoming();
	}

	public void enqueue(final Consumer<ByteArrayDataOutput> writer, final BooleanSupplier condition, @Nullable final Player player) {
		this.writeQueue.add(new QueuedMessage(writer, condition, player));
	}

	public void sendPacketToServer(final RejoinPacket packet, final String server, final long timeoutWait) {
		if (!this.isRunning)
			return;

		// timeoutWait is in seconds: 5 gives now + 5000 ms. Zero or less gives -1, so the
		// condition is false at once and the message is dropped on the next tick.
		final long timeoutAt = timeoutWait > 0 ? System.currentTimeMillis() + timeoutWait * 1000 : -1;

		this.writeQueue.add(new QueuedMessage(writer -> {
			// write to internal byte array, because byte arrays have no length, required by the writer
			final ByteArrayDataOutput out = ByteStreams.newDataOutput();

			// Step 1: version
			out.writeByte(protocolVersion);

			// Step 2: source server
			out.writeUTF(channelListener.getServerName());

			// Step 3: packet type
			out.writeByte(packet.getType().getId());

			// Step 4: packet data
			packet.writeTo(out);

			// Built separately because the Forward format needs the payload length ahead of the
			// bytes.
			final byte[] data = out.toByteArray();

			// now, write this all in one forwarded message.
			// 1. The server where we're forwarding this
			// 2. Our channel (mbedwars:srvtosrv)
			// 3. The total length of the data to transmit
			// 4. The data
			writer.writeUTF("Forward");
			writer.writeUTF(server);
			writer.writeUTF(BungeeChannelListener.forwardChannel);
			// The receiver reads this back as a signed short, so payloads must stay under 32768
			// bytes.
			writer.writeShort(data.length);
			writer.write(data);
		}, () -> System.currentTimeMillis() <= timeoutAt, null));
	}

	public void enqueueIncoming(final byte[] data) {
		if (!this.isRunning)
			return;

		this.readQueue.add(data);
	}

	private void sendOutgoing() {
		if (this.writeQueue.isEmpty())
			return;

		// Expired messages are dropped even while the plugin cannot run tasks, so stale entries do
		// not pile up.
		this.writeQueue.removeIf(message -> !message.condition.getAsBoolean()); // First remove useless ones

		if (!MBedwars.getState().isTaskable())
			return;

		if (this.writeQueue.isEmpty())
			return;

		// Find fallback proxy player
		Player bungeePlayer = channelListener.findProxyPlayer(Collections.emptyList());

		// Plugin messages need an online player as carrier; without one the whole queue waits for
		// a later tick.
		if (bungeePlayer == null)
			return;

		QueuedMessage message;

		// A message's own player is used as carrier when it can still reach the proxy; otherwise
		// the randomly picked one.
		while ((message = this.writeQueue.poll()) != null) {
			// Find fitting
			if (message.player != null && channelListener.hasProxyChannel(message.player))
				bungeePlayer = message.player;

			// Send message
			try {
				final ByteArrayDataOutput out = ByteStreams.newDataOutput();

				message.writer.accept(out);

				bungeePlayer.sendPluginMessage(MBedwars.instance, "BungeeCord", out.toByteArray());

				// get a proxy player for the next loop
				bungeePlayer = channelListener.findProxyPlayer(Collections.emptyList());

				// A new carrier is picked after each send; if none is left, the remaining messages
				// wait.
				if (bungeePlayer == null)
					return;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dispatchIncoming() {
		if (this.readQueue.isEmpty())
			return;

		byte[] buffer;

		while ((buffer = this.readQueue.poll()) != null) {
			try {
				final ByteArrayDataInput in = ByteStreams.newDataInput(buffer);

				// Step 1: version
				final byte version = in.readByte();

				// Equal or older versions are accepted; only newer ones are refused.
				if (version > protocolVersion)
					throw new IllegalStateException("Received messsage with unsupported protocol version (" + version + ", we are on " + protocolVersion + ")");

				// Step 2: source server
				final String sourceServer = in.readUTF();

				// Step 3: packet type
				final RejoinPacketType type = RejoinPacketType.fromId(in.readByte());

				// An unknown type leaves the method, so remaining buffers stay queued for the next
				// tick.
				if (type == null)
					return;

				// Step 4: packet data
				final RejoinPacket packet = type.createPacket();
				// Set before readFrom so handlers know which server to reply to.
				packet.sourceServer = sourceServer;

				packet.readFrom(in);

				this.handler.handlePacket(packet);
			} catch (final Exception e) {
				// A malformed buffer is logged and skipped; the rest are still dispatched.
				e.printStackTrace();
			}
		}
	}

	public String describeQueues() {
		return "Writing: " + this.writeQueue.size() + " | Reading: " + this.readQueue.size();
	}

	@AllArgsConstructor
	static class QueuedMessage {
		final Consumer<ByteArrayDataOutput> writer;
		final BooleanSupplier condition;
		final Player player;
	}
}
