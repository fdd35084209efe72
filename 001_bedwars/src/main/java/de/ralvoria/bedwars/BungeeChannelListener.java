/*
 * Bridges this server to a proxy over the "BungeeCord" plugin-message channel. It registers the
 * channel, learns this server's name from a "GetServer" reply, and hands payloads forwarded on its
 * own sub-channel to a BungeeMessageQueue. Outgoing requests, such as the server-name query and
 * player transfers, are not sent directly. Each is queued with a condition that decides whether it
 * is still worth sending, and the queue picks a carrier player through findProxyPlayer and
 * hasProxyChannel. The queue and RejoinHandler are built together and share this listener, and
 * learning the server name is what starts the queue running.
 */
package de.ralvoria.bedwars;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class BungeeChannelListener implements PluginMessageListener {
	/**
	 * Sub-channel name written into "Forward" messages and matched on receipt; it is used as a
	 * switch case label, so it must stay a compile-time constant.
	 */
	public static final String forwardChannel = "mbedwars:srvtosrv";

	/**
	 * 30 * 60,000 = 1,800,000 ms (30 minutes), used both as the minimum gap between server-name
	 * queries and as how long each queued query stays valid.
	 */
	private static final int SERVER_QUERY_INTERVAL = 30 * 60_000;

	@Getter private final RejoinHandler rejoinHandler;
	@Getter private final BungeeMessageQueue messageQueue;

	@Getter private String serverName;
	/**
	 * -1 means never queried, so the first requestServerName call passes the interval check.
	 */
	private long lastServerQuery = -1;

	public BungeeChannelListener() {
		// The queue needs the handler and the handler needs this listener, so the handler is built
		// inside the queue's constructor call.
		this.messageQueue = new BungeeMessageQueue(this, this.rejoinHandler = new RejoinHandler(this));
	}

	public void registerChannels() {
		Bukkit.getMessenger().registerOutgoingPluginChannel(MBedwars.instance, "BungeeCord");
		Bukkit.getMessenger().registerIncomingPluginChannel(MBedwars.instance, "BungeeCord", this);
	}

	public void unregisterChannels() {
		Bukkit.getMessenger().unregisterOutgoingPluginChannel(MBedwars.instance);
		Bukkit.getMessenger().unregisterIncomingPluginChannel(MBedwars.instance);

		this.messageQueue.stop();
	}

	@Override
	public void onPluginMessageReceived(final String channel, final Player fromPlayer, final byte[] message) {
		if (!channel.equals("BungeeCord"))
			return;

		final ByteArrayDataInput in = ByteStreams.newDataInput(message);

		// The first UTF string names the proxy sub-command; sub-commands other than these two are
		// ignored.
		switch (in.readUTF()) {
		case "GetServer":
			setServerName(in.readUTF());
			break;
		case forwardChannel: {
			// The forwarded payload is prefixed by a short length, mirroring the writeShort in the
			// queue's sendPacketToServer.
			final byte[] data = new byte[in.readShort()];

			in.readFully(data);

			this.messageQueue.enqueueIncoming(data);

			break;
		}}
	}

	private void setServerName(final String name) {
		// Only the first reply counts, so the storage update and the queue start happen once.
		if (this.serverName != null)
			return;

		this.serverName = name;
		ServiceRegistry.database.getPlayerDataStorage().setServerName(name);
		// Starting the queue clears both of its queues, so anything queued before this point is
		// dropped.
		this.messageQueue.run();

		Logger.info("Detected that you are running a proxy network (Server channel: " + name + "). Enhanced support is now active");
	}

	public void requestServerName() {
		if (this.serverName != null)
			return;

		final long currentTime = System.currentTimeMillis();

		// Throttle: with a query at time t, a call at t + 10 minutes gives 600,000 < 1,800,000 and
		// queues nothing.
		if (currentTime - this.lastServerQuery < SERVER_QUERY_INTERVAL)
			return;

		final long timeEnd = System.currentTimeMillis() + SERVER_QUERY_INTERVAL;

		// The query drops itself once a name is known or 30 minutes pass; no player is given, so
		// any proxy-capable player may carry it.
		this.messageQueue.enqueue(out -> out.writeUTF("GetServer"), () -> this.serverName == null && System.currentTimeMillis() < timeEnd, null);

		this.lastServerQuery = currentTime;
	}

	public void connectPlayer(final Player player, final String serverName) {
		connectPlayerWhenReady(new LocalRemotePlayer(player), serverName);
	}

	public void connectPlayerWhenReady(final LocalRemotePlayer player, final String serverName) {
		if (!player.isOnline() || !player.isLocal())
			return;

		// wait until the player has been logged in for at least one second
		final long remainingDelay = (1000) - (System.currentTimeMillis() - player.getLoginTime().toEpochMilli());

		// Example: a login 300 ms ago leaves 700 ms, so the retry runs after ceil(700 / 50) = 14
		// ticks and rechecks online state.
		if (remainingDelay > 0) {
			Bukkit.getScheduler().runTaskLaterAsynchronously(MBedwars.instance, () -> connectPlayerWhenReady(player, serverName), (long) Math.ceil(remainingDelay / 50.0)); // 1 tick = 50 ms
			return;
		}

		// The proxy's ConnectOther takes a player name and a target server; the message stays
		// queued only while the player is online, and that player is preferred as carrier.
		this.messageQueue.enqueue(
				out -> {
					out.writeUTF("ConnectOther");
					out.writeUTF(player.getName());
					out.writeUTF(serverName);
				},
				player::isOnline,
				player.asBukkit());
	}

	/**
	 * A player can carry messages only if online, listening on the channel, and holding an
	 * injected network handler under NETTY_INJECTION.
	 */
	public boolean hasProxyChannel(final Player player) {
		if (!player.isOnline())
			return false;

		if (!player.getListeningPluginChannels().contains("BungeeCord"))
			return false;

		return ServiceRegistry.playerMetadata.has(player, PlayerAction.MetadataKey.NETTY_INJECTION);
	}

	@Nullable
	Player findProxyPlayer(final Collection<Player> excluding) {
		final Collection<? extends Player> players = Bukkit.getOnlinePlayers();
		// At most 15 online players are scanned, in iteration order, and one of those that qualify
		// is picked at random.
		final Player[] candidates = new Player[Math.min(15, players.size())];

		if (candidates.length == 0)
			return null;

		int index = 0;

		final Iterator<? extends Player> it = players.iterator();

		while (index < candidates.length && it.hasNext()) {
			final Player player = it.next();

			if (hasProxyChannel(player) && !excluding.contains(player))
				candidates[index++] = player;
		}

		// If nothing qualified and exclusions were given, it retries once with none; with an empty
		// exclusion list there is nothing to relax, so it returns null.
		if (index == 0) {
			// all were excluded... try again
			if (excluding.isEmpty())
				return null;

			return findProxyPlayer(Collections.emptyList());
		}

		return candidates[ThreadLocalRandom.current().nextInt(index)];
	}
}
