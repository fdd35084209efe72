/*
 * Runs two rejoin flows. requestRejoin handles a player asking to return to a running game: it
 * registers a RejoinRequest and loads the player's stored properties. It then rejoins a local
 * arena, hands the request to the BungeeCord channel when the game runs on another server, or ends
 * with an issue. Once registered, a request ends through RejoinRequest.finish, which removes it
 * and reports through the callback. addPending and rejoin handle players announced from elsewhere,
 * kept by UUID for 200 ticks until rejoin picks them up.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class RejoinManager {

	/**
	 * Keyed by the Player object, one running request per player; entries leave through
	 * RejoinRequest.finish.
	 */
	private final Map<Player, RejoinRequest> rejoinRequests = new ConcurrentHashMap<>();
	/**
	 * Keyed by UUID; each entry carries its own expiry task.
	 */
	private final Map<UUID, PendingRejoin> pendingRejoins = new ConcurrentHashMap<>();

	public void requestRejoin(final Player player, final @Nullable Consumer<Optional<RejoinPlayerIssue>> callback){
		// make sure the player has not requested a rejoin
		if(this.rejoinRequests.containsKey(player)){
			if(callback != null)
				callback.accept(Optional.of(RejoinPlayerIssue.PROCESS_ALREADY_RUNNING));

			return;
		}

		// check if the player is online
		if(!player.isOnline()){
			if(callback != null)
				callback.accept(Optional.of(RejoinPlayerIssue.WENT_OFFLINE));

			return;
		}

		// request player properties
		final RejoinRequest request = new RejoinRequest();
		request.callback = callback;
		request.player = player;

		// The request is stored before the properties are loaded, so handleQuit can end it while
		// the lookup is still running.
		this.rejoinRequests.put(player, request);

		PlayerProperties.a(player, p -> {
			// check if the player is online (failsafe)
			if(!player.isOnline()){
				request.finish(RejoinPlayerIssue.WENT_OFFLINE);
				return;
			}

			// analyse data
			final Optional<String> opArenaName = p.get("bedwars:rejoin_arena_name");
			final Optional<String> opServerName = p.get("bedwars:rejoin_server_name");

			// player is not active at the moment
			if(!opArenaName.isPresent()){
				request.finish(RejoinPlayerIssue.NOT_ACTIVE);
				return;
			}

			// BungeeCord: Make sure the player is on the right server
			if(opServerName.isPresent() && BedwarsGlobals.bungeeChannel.b() != null && !BedwarsGlobals.bungeeChannel.b().equals(opServerName.get())){
				request.arenaName = opArenaName.get();
				// After 100 ticks without an answer the request ends as SERVER_OFFLINE; finish
				// cancels this task if an answer arrives first.
				request.timeoutTask = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> request.finish(RejoinPlayerIssue.SERVER_OFFLINE), 100L);
				{
					final Consumer<Optional<RejoinPlayerIssue>> previousCallback = request.callback;
					// Wraps the caller's callback so that it is told first; only a success,
					// meaning an empty issue, for a player still online then sends him on to the
					// target server.
					request.callback = (opIssue) -> {
						if(previousCallback != null)
							previousCallback.accept(opIssue); // forward to previous callback

						// connect player
						if(!opIssue.isPresent() && player.isOnline())
							BedwarsGlobals.bungeeChannel.a(player, opServerName.get());
					};
				}
				BedwarsGlobals.bungeeChannel.a().a(opServerName.get(), request);
				return;
			}

			// check the arena
			final Arena arena = BedwarsGlobals.getArenaByName(opArenaName.get());

			if(arena == null){
				request.finish(RejoinPlayerIssue.NOT_ACTIVE);
				return;
			}

			// everything checks out :) rejoin player
			request.finish(arena.rejoinPlayer(player, null));
		});
	}

	public @Nullable RejoinRequest getRequest(Player player){
		return this.rejoinRequests.get(player);
	}

	public void handleQuit(Player player){
		final RejoinRequest request = this.rejoinRequests.get(player);

		if(request != null)
			request.finish(RejoinPlayerIssue.WENT_OFFLINE);
	}

	public void addPending(UUID player, String arenaName, String serverName){
		// A new announcement replaces an older one for the same UUID. The older expiry task is
		// cancelled because its remove by UUID would otherwise delete the new entry early.
		final PendingRejoin p = this.pendingRejoins.put(player, new PendingRejoin(arenaName, serverName, Bukkit.getScheduler().runTaskLaterAsynchronously(MBedwars.instance, () -> this.pendingRejoins.remove(player), 200L)));

		if(p != null)
			p.timeoutTask.cancel();
	}

	public boolean rejoin(Player player){
		// Removing first makes each pending entry usable only once; its expiry task is cancelled
		// next.
		final PendingRejoin p = this.pendingRejoins.remove(player.getUniqueId());

		if(p == null)
			return false;

		p.timeoutTask.cancel();


		// rejoin player
		final Arena arena = BedwarsGlobals.getArenaByName(p.arenaName);
		final RejoinPlayerIssue issue;

		if(arena != null)
			issue = arena.rejoinPlayer(player, null);
		else
			issue = RejoinPlayerIssue.NOT_ACTIVE;

		// handle result
		if(issue != null){
			issue.getMessage().send(player);
			BedwarsGlobals.bungeeChannel.a(player, p.serverName);
		}

		return true;
	}

	public static class RejoinRequest {

		/**
		 * One counter shared by all requests; being a short, it wraps from 32767 to -32768.
		 */
		private static short idCounter = 0;

		private @Nullable Consumer<Optional<RejoinPlayerIssue>> callback;
		private BukkitTask timeoutTask;
		private boolean finished = false;
		public Player player;
		public String arenaName;
		public short sequenceId = idCounter++;

		public void finish(@Nullable RejoinPlayerIssue issue){
			// The flag keeps a request from reporting twice, e.g. when handleQuit and the timeout
			// both fire.
			if(this.finished)
				return;

			this.finished = true;

			// remove from map
			BedwarsGlobals.rejoinManager.rejoinRequests.remove(this.player, this);

			// cancel the timeout task (if started that is)
			if(this.timeoutTask != null)
				this.timeoutTask.cancel();

			// finish
			if(this.callback != null)
				this.callback.accept(Optional.ofNullable(issue));
		}
	}

	static class PendingRejoin {

		String arenaName;
		String serverName;
		BukkitTask timeoutTask;

		public PendingRejoin(String arenaName, String serverName, BukkitTask timeoutTask) {
			this.arenaName = arenaName;
			this.serverName = serverName;
			this.timeoutTask = timeoutTask;
		}
	}
}
