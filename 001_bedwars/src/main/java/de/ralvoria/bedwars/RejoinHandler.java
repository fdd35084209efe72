/*
 * Answers cross-server rejoin checks. sendRejoinRequest asks another server whether a player may
 * rejoin an arena. handleRejoinRequest on that server checks the arena and the player's quit
 * record and sends a reply back. handleRejoinReply matches that reply to the local rejoin process
 * by session id and finishes it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.QuitPlayerMemory;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class RejoinHandler implements RejoinPacketHandler {

	private final BungeeChannelListener bungee;

	public RejoinHandler(final BungeeChannelListener bungee) {
		this.bungee = bungee;
	}

	@Override
	public void handleRejoinReply(final RejoinReplyPacket packet) {
		final Player player = Bukkit.getPlayer(packet.playerUUID);

		if (player == null)
			return;

		final RejoinManager.RejoinProcess process = ServiceRegistry.rejoinManager.getRejoin(player);

		// Stale replies are dropped: the player must still have a rejoin process whose id equals
		// the echoed session.
		if (process == null || process.id != packet.session)
			return;

		// A null issue tells finish the rejoin was permitted.
		process.finish(packet.permitted ? null : packet.issue);
	}

	@Override
	public void handleRejoinRequest(final RejoinRequestPacket packet) {
		final RejoinReplyPacket reply = new RejoinReplyPacket();

		reply.playerUUID = packet.playerUUID;
		reply.session = packet.session;
		// The reply starts out refused; the finally block sends it on every path, including early
		// returns, carrying whatever issue was set.
		reply.permitted = false;

		try {
			final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(packet.arenaName);

			if (arena == null || arena.getStatus() != ArenaStatus.RUNNING) {
				reply.issue = RejoinPlayerIssue.NOT_ACTIVE;
				return;
			}

			final QuitPlayerMemory memory = arena.getQuitPlayerMemories().get(packet.playerUUID);

			if (memory == null) {
				reply.issue = RejoinPlayerIssue.NOT_VALID_PLAYER;
				return;
			}

			if (!memory.isRejoinPermitted()) {
				reply.issue = RejoinPlayerIssue.NOT_PERMITTED;
				return;
			}

			reply.permitted = true;

			// On success the disconnect is recorded with the asking server as its source.
			ServiceRegistry.rejoinManager.rememberDisconnect(packet.playerUUID, packet.arenaName, packet.cause, packet.sourceServer);
		} finally {
			// 5 second timeout
			bungee.getMessageQueue().sendPacketToServer(reply, packet.sourceServer, 5);
		}
	}

	public void sendRejoinRequest(final String serverName, final RejoinManager.RejoinProcess process) {
		final RejoinRequestPacket packet = new RejoinRequestPacket();

		// The session id is how the eventual reply finds this process again.
		packet.session = process.id;
		packet.playerUUID = process.player.getUniqueId();
		packet.arenaName = process.arenaName;
		packet.cause = process.cause;

		// 5 second timeout
		bungee.getMessageQueue().sendPacketToServer(packet, serverName, 5);
	}
}
