package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * A connection to the plug-in's web service over TCP. Packets travel as frames: the length of
 * the rest of the frame (int), the packet id (byte) and the packet's fields. A reader thread
 * hands every received packet to the listener; once the connection ends, for whatever reason,
 * the disconnect callback is called once with the reason.
 */
public class ServerConnection {

	/**
	 * Frames above this size are refused (as a protection against corrupted streams).
	 */
	private static final int MAX_FRAME_SIZE = 64 * 1024 * 1024;

	private final Socket socket;
	private final PacketListener listener;
	private final Consumer<DisconnectReason> onDisconnect;
	@Getter private final Writer writer;
	/**
	 * The reader thread and any sending thread read this without a lock.
	 */
	private volatile boolean connected = true;

	private ServerConnection(Socket socket, PacketListener listener, Consumer<DisconnectReason> onDisconnect) throws IOException {
		this.socket = socket;
		this.listener = listener;
		this.onDisconnect = onDisconnect;
		this.writer = new Writer(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * Connects (blocking, at most timeoutMillis) and starts reading.
	 */
	public static ServerConnection connect(String host, int port, int timeoutMillis, PacketListener listener, Consumer<DisconnectReason> onDisconnect) throws IOException {
		final Socket socket = new Socket();

		// If connecting fails, the socket is closed before the error is passed on.
		try {
			socket.connect(new InetSocketAddress(host, port), timeoutMillis);
			socket.setTcpNoDelay(true);
		} catch (IOException e) {
			socket.close();
			throw e;
		}

		final ServerConnection connection = new ServerConnection(socket, listener, onDisconnect);
		final Thread reader = new Thread(connection::readLoop, "MBedwars web connection");

		// As a daemon, the reader thread does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();

		return connection;
	}

	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Closes the connection; does nothing if it is closed already.
	 */
	public void disconnect(DisconnectReason reason) {
		// The check and the reset happen together under the lock. If reader and writer fail at
		// once, only one of them closes the socket and fires the callback.
		synchronized (this) {
			if (!this.connected)
				return;

			this.connected = false;
		}

		try {
			// Closing the socket also makes a read blocked in readLoop throw, which ends the loop.
			this.socket.close();
		} catch (IOException e) {
			// closing anyway
		}

		try {
			this.onDisconnect.accept(reason);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void readLoop() {
		DisconnectReason reason = DisconnectReason.CONNECTION_LOST;

		try {
			final DataInput2 input = new DataInput2(new BufferedInputStream(this.socket.getInputStream()));

			while (this.connected) {
				final int length;

				try {
					// An EOF here falls between frames, so the other side closed cleanly. An EOF
					// inside readFully is an ordinary IOException and counts as a lost connection.
					length = input.readInt();
				} catch (EOFException e) {
					reason = DisconnectReason.REMOTE_DISCONNECT;
					break;
				}

				// The length includes the id byte, so it is at least 1. For example, an id plus 4
				// bytes of fields gives 5.
				if (length < 1 || length > MAX_FRAME_SIZE)
					throw new ProtocolException("Invalid frame size " + length);

				final byte[] frame = new byte[length];

				input.readFully(frame);

				final Packet packet = createIncoming(frame[0]);

				if (packet == null)
					throw new ProtocolException("Unknown packet id " + frame[0]);

				// The fields start after the id byte and take length - 1 bytes.
				packet.read(new DataInput2(new ByteArrayInputStream(frame, 1, length - 1)));

				// An exception in the listener is printed and does not end the connection.
				try {
					this.listener.handle(packet);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (ProtocolException e) {
			reason = DisconnectReason.PROTOCOL_ERROR;
		} catch (IOException e) {
			reason = DisconnectReason.CONNECTION_LOST;
		}

		// After a local disconnect this call returns early, because connected is already false.
		// That keeps the callback from firing twice.
		disconnect(reason);
	}

	private static @Nullable Packet createIncoming(byte id) {
		final Supplier<Packet> supplier;

		switch (id) {
			case SetupResultPacket.ID: supplier = SetupResultPacket::new; break;
			case DatabaseTestPacket.ID: supplier = DatabaseTestPacket::new; break;
			case FinishSetupPacket.ID: supplier = FinishSetupPacket::new; break;
			case DownloadResponsePacket.ID: supplier = DownloadResponsePacket::new; break;
			default: return null;
		}

		return supplier.get();
	}

	/**
	 * Sends packets; may be used from any thread.
	 */
	public class Writer {

		private final OutputStream out;

		private Writer(OutputStream out) {
			this.out = out;
		}

		/**
		 * Sends the packet. A failure ends the connection.
		 */
		public void send(Packet packet) {
			// Packets sent after the connection ended are dropped without an error.
			if (!ServerConnection.this.connected)
				return;

			try {
				// The packet is built outside the lock. Only writing the finished frame is
				// serialised, so frames from concurrent senders never interleave.
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final DataOutput2 data = new DataOutput2(bytes);

				data.writeByte(packet.getId());
				packet.write(data);
				data.flush();

				synchronized (this) {
					final DataOutput2 frame = new DataOutput2(this.out);

					// The size covers the id byte plus the fields, which is the length readLoop
					// expects.
					frame.writeInt(bytes.size());
					bytes.writeTo(frame);
					frame.flush();
				}
			} catch (IOException e) {
				disconnect(DisconnectReason.CONNECTION_LOST);
			}
		}
	}

	/**
	 * As an IOException, it passes through the same paths, but readLoop catches it first to report
	 * PROTOCOL_ERROR.
	 */
	private static class ProtocolException extends IOException {

		private static final long serialVersionUID = 1L;

		ProtocolException(String message) {
			super(message);
		}
	}

	/**
	 * A message of the web service protocol.
	 */
	public interface Packet {

		byte getId();

		/**
		 * Writes the fields (packets that are sent).
		 */
		void write(DataOutput2 output) throws IOException;

		/**
		 * Reads the fields (packets that are received).
		 */
		void read(DataInput2 input) throws IOException;
	}

	public enum DisconnectReason {
		/**
		 * This side closed the connection.
		 */
		SELF_DISCONNECT,
		/**
		 * The web service closed the connection.
		 */
		REMOTE_DISCONNECT,
		/**
		 * The connection broke.
		 */
		CONNECTION_LOST,
		/**
		 * Data arrived that doesn't follow the protocol.
		 */
		PROTOCOL_ERROR
	}
}
