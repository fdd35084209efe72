/*
 * Buffers server-to-server messages in both directions and exchanges them over the BungeeCord
 * plugin-message channel, which needs an online player to carry each message. forwardToServer and
 * enqueue add writers to the outgoing queue, receive adds raw payloads to the incoming queue, and
 * flush drains both. Expired outgoing messages are dropped and the rest are written through a
 * player. Incoming payloads are decoded into SerializableData and handed to the
 * RejoinPacketHandler. run must be called before forwardToServer and receive accept anything, and
 * stop blocks new traffic while flush still sends what is already queued.
 */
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

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class BungeeMessenger implements Listener {

	/**
	 * Written as the first byte of each forwarded payload; incoming payloads carrying a higher
	 * value are rejected.
	 */
	private final static byte PROTOCOL_VERSION = 1;
	private final MessageSender serverInfo;
	private final RejoinPacketHandler handler;

	/**
	 * Gates forwardToServer, receive and incoming decoding; enqueue ignores it.
	 */
	private boolean enabled;
	/**
	 * Concurrent queues let other threads add messages while flush drains them.
	 */
	private final Queue<OutgoingMessage> outgoing = new ConcurrentLinkedQueue<>();
	private final Queue<byte[]> incoming = new ConcurrentLinkedQueue<>();

	public BungeeMessenger(MessageSender serverInfo, RejoinPacketHandler handler) {
		this.serverInfo = serverInfo;
		this.handler = handler;
	}

	/**
	 * Only a switch from stopped to running clears both queues, so anything queued while stopped
	 * is discarded; a repeated call keeps the queues.
	 */
	public void run() {
		if (this.enabled)
			return;

		this.enabled = true;
		this.outgoing.clear();
		this.incoming.clear();
	}

	public void stop() {
		this.enabled = false;
	}

	/**
	 * Outgoing messages are sent even after stop, but incoming payloads are only decoded while
	 * enabled and otherwise stay queued.
	 */
	public void flush() {
		this.sendOutgoing();

		if (!this.enabled)
			return;

		this.processIncoming();
	}

	public void enqueue(Consumer<ByteArrayDataOutput> writer, BooleanSupplier condition, @Nullable Player sender) {
		this.outgoing.add(new OutgoingMessage(writer, condition, sender));
	}

	/**
	 * Example: secondsExpiresIn 30 gives expiresAt = now + 30000 ms, checked before sending; 0 or
	 * a negative value keeps the message until it is sent.
	 */
	public void forwardToServer(SerializableData data, String targetServer, long secondsExpiresIn) {
		if (!this.enabled)
			return;

		// -1 means the message never expires
		final long expiresAt = secondsExpiresIn > 0 ?
				System.currentTimeMillis() + (secondsExpiresIn * 1000) : -1;

		// The inner payload is version, origin server name, type id, then the data, in the order
		// processIncoming reads it; it is wrapped in a Forward envelope of target server, channel
		// name, short length and bytes.
		this.outgoing.add(new OutgoingMessage(dataOut -> {
			final ByteArrayDataOutput out = ByteStreams.newDataOutput();
			out.writeByte(PROTOCOL_VERSION);
			out.writeUTF(serverInfo.getServerName());
			out.writeByte(data.getKind().getTypeId());
			data.writeTo(out);

			final byte[] bytes = out.toByteArray();

			dataOut.writeUTF("Forward");
			dataOut.writeUTF(targetServer);
			dataOut.writeUTF("mbedwars:srvtosrv");
			dataOut.writeShort(bytes.length);
			dataOut.write(bytes);
		}, () -> expiresAt == -1 || System.currentTimeMillis() <= expiresAt, null));
	}

	public void receive(byte[] bytes) {
		if (!this.enabled)
			return;

		this.incoming.add(bytes);
	}

	private void sendOutgoing() {
		if (this.outgoing.isEmpty())
			return;

		// Expired messages are purged before the taskable check, so they are discarded even while
		// nothing may be sent.
		this.outgoing.removeIf(it -> !it.condition.getAsBoolean());

		if (!MBedwars.getState().isTaskable())
			return;

		if (this.outgoing.isEmpty())
			return;

		// Without any carrier player everything stays queued for a later flush.
		Player sender = this.serverInfo.pickSender(Collections.emptyList());
		if (sender == null)
			return;

		OutgoingMessage msg;
		while ((msg = this.outgoing.poll()) != null) {
			// The message's own player is preferred when it can carry messages; otherwise the last
			// picked carrier is used.
			if (msg.player != null && this.serverInfo.canSendVia(msg.player))
				sender = msg.player;

			// The message is already polled, so a failing writer or send drops it; once no carrier
			// can be picked the loop returns and the rest stay queued.
			try {
				final ByteArrayDataOutput out = ByteStreams.newDataOutput();
				msg.writer.accept(out);

				sender.sendPluginMessage(MBedwars.instance, "BungeeCord", out.toByteArray());

				// pick a sender for the next message
				if ((sender = this.serverInfo.pickSender(Collections.emptyList())) == null)
					return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void processIncoming() {
		if (this.incoming.isEmpty())
			return;

		byte[] bytes;
		while ((bytes = this.incoming.poll()) != null) {
			try {
				final ByteArrayDataInput in = ByteStreams.newDataInput(bytes);
				final byte version = in.readByte();

				// Equal or older versions are read; a newer one throws, is printed, and the next
				// payload is tried.
				if (version > PROTOCOL_VERSION)
					throw new IllegalStateException("Received messsage with unsupported protocol version (" + version + ", we are on " + PROTOCOL_VERSION + ")");

				final String originServer = in.readUTF();
				// An unknown type id returns at once, leaving any remaining payloads queued for
				// the next flush.
				final RejoinMessageType type = RejoinMessageType.fromId(in.readByte());
				if (type == null)
					return;

				final SerializableData data = type.newHandler();
				// The origin server name goes into displayName before readFrom fills in the
				// payload.
				data.displayName = originServer;
				data.readFrom(in);

				this.handler.handlePacket(data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public String getStatus() {
		return "Writing: " + this.outgoing.size() + " | Reading: " + this.incoming.size();
	}

	/**
	 * One queued write: writer fills the BungeeCord message, condition decides whether it is still
	 * sent, and player is an optional preferred carrier.
	 */
	static class OutgoingMessage {

		final Consumer<ByteArrayDataOutput> writer;
		final BooleanSupplier condition;
		final Player player;

		public OutgoingMessage(Consumer<ByteArrayDataOutput> writer, BooleanSupplier condition, Player player) {
			this.writer = writer;
			this.condition = condition;
			this.player = player;
		}
	}
}
