/*
 * Runs map voting for one lobby arena whose regeneration type is VOTING: it keeps a pool of
 * candidate arenas, records which pool entry each player voted for, and at the end moves every
 * player into a winning arena. updateActivePool rebuilds the pool from normally regenerating
 * arenas with the same max player count that are in LOBBY, empty and not held by another lobby's
 * pool, and points each chosen arena's own handler back to this lobby. activate registers the
 * handler with the ArenaManager as a listener, and onUpdate rebuilds the pool when a pooled arena
 * is removed, changes status or runs short of slots. onPlayerLeave drops the registration once the
 * lobby is empty.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.ArenaVotingHandler;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.event.arena.ArenaVotingPoolUpdateEvent;
import de.ralvoria.bedwars.api.event.player.PlayerArenaVoteEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ArenaVotingHandlerImpl implements ArenaVotingHandler, ArenaEvent {

	private final Arena arena;
	/**
	 * Identity-keyed; each entry's voters lists the players currently voting for that arena.
	 */
	private final Map<Arena, PoolEntry> poolEntries = new IdentityHashMap<>(0);
	/**
	 * Player to the entry they voted for; setChoice and unsetChoice keep it in step with each
	 * entry's voters.
	 */
	private final Map<Player, PoolEntry> voteEntries = new IdentityHashMap<>(0);
	/**
	 * Set by the lobby handler that pools this arena and cleared when the arena leaves that pool.
	 */
	@Getter private Arena votingPool; // hooked arena with which we share a pool, but only stores it as reference
	private boolean registered;

	ArenaVotingHandlerImpl(Arena2 arena){
		this.arena = arena.getApiArena();
	}

	@Override
	public Arena getArena(){
		return arena;
	}

	@Override
	public Collection<Arena> getActivePool() {
		return Collections.unmodifiableCollection(poolEntries.keySet());
	}

	@Override
	public Collection<Arena> getTotalPool() {
		return getArenasByMaxPlayers(arena.getMaxPlayers());
	}

	public static Collection<Arena> getArenasByMaxPlayers(int maxPlayers) {
		return ServiceRegistry.arenaManager.getAll().stream()
				.filter(a -> a.getRegenerationType().isNormal())
				.filter(a -> a.getMaxPlayers() == maxPlayers)
				.map(a -> a.getApiArena())
				.collect(Collectors.toList());
	}

	@Override
	public Collection<Player> getVoters(Arena arena){
		Validate.notNull(arena, "arena");

		final PoolEntry e = poolEntries.get(arena);

		// Returns null for an arena not in the active pool.
		return e != null ? Collections.unmodifiableCollection(e.voters) : null;
	}

	@Nullable
	@Override
	public Arena getChoice(Player player){
		Validate.notNull(player, "player");

		final PoolEntry e = voteEntries.get(player);

		return e != null ? e.arena : null;
	}

	/**
	 * Null means removing the vote. The player must be in this lobby and the arena in the active
	 * pool, or Validate fails. The vote event fires inside compute; if cancelled the old vote
	 * stays and false is returned. Voting again for the same arena removes and re-adds the player,
	 * so they appear once.
	 */
	@Override
	public boolean setChoice(Player player, @Nullable Arena newArena){
		if(newArena == null)
			return unsetChoice(player);

		Validate.notNull(player, "player");
		Validate.isTrue(this.arena.getPlayers().contains(player), "player is not in the arena");

		final PoolEntry entry = poolEntries.get(newArena);

		Validate.isTrue(entry != null, "arena is not in the active pool");

		// call event and override
		final AtomicBoolean set = new AtomicBoolean();

		voteEntries.compute(player, (p, oldEntry) -> {
			final PlayerArenaVoteEvent evt = new PlayerArenaVoteEvent(player, this.arena, oldEntry != null ? oldEntry.arena : null, newArena);

			Bukkit.getPluginManager().callEvent(evt);

			if(evt.isCancelled())
				return oldEntry;

			// unregister
			if(oldEntry != null)
				oldEntry.voters.remove(player);

			// add new entry
			entry.voters.add(player);

			set.set(true);
			return entry;
		});

		return set.get();
	}

	@Override
	public boolean unsetChoice(Player player){
		Validate.notNull(player, "player");

		final AtomicBoolean unset = new AtomicBoolean();

		// False when the player had no vote or the event was cancelled; returning null from the
		// remapping deletes the vote.
		voteEntries.computeIfPresent(player, (p, e) -> {
			final PlayerArenaVoteEvent evt = new PlayerArenaVoteEvent(player, this.arena, e.arena, null);

			Bukkit.getPluginManager().callEvent(evt);

			if(evt.isCancelled())
				return e;

			e.voters.remove(player);

			unset.set(true);
			return null;
		});

		return unset.get();
	}

	@Override
	public void onUpdate(Arena2 arena, ArenaChangeType type) {
		final Arena changedArena = arena.getApiArena();

		if(!this.poolEntries.containsKey(changedArena)){
			if(this.poolEntries.size() < Config2.arenavoting_maxarenas // new arena fits
					// is a suitable arena
					&& type == ArenaChangeType.STATUS && changedArena.getStatus() == ArenaStatus.LOBBY
					&& changedArena.getRegenerationType().isNormal()
					// same player limit
					&& changedArena.getMaxPlayers() == this.arena.getMaxPlayers())
				updateActivePool();

			return;
		}

		if(type == ArenaChangeType.REMOVE || type == ArenaChangeType.STATUS) // one of the arenas got removed or changed its status
			updateActivePool();

		// check if new player added and ensure that we have enough remaining slots
		else if(type == ArenaChangeType.PLAYER_ADD
				&& this.arena.getPlayers().size() + arena.getPlayersCount() > this.arena.getMaxPlayers())
			updateActivePool();
	}

	void activate() {
		// Builds the pool only while it is empty, so later calls do not reshuffle it.
		if(poolEntries.isEmpty())
			updateActivePool(); // initial update

		if(!registered){
			registered = true;

			ServiceRegistry.arenaManager.addListener(this);
		}
	}

	void onPlayerLeave(Player player){
		unsetChoice(player);

		// With no players left, updateActivePool starts from an empty pool before listening stops.
		if(arena.getPlayers().isEmpty()){
			updateActivePool();

			if(registered){
				registered = false;

				ServiceRegistry.arenaManager.removeListener(this);
			}
		}
	}

	@Override
	public void updateActivePool(){
		if(arena.getRegenerationType() != RegenerationType.VOTING)
			return;
		if(!arena.exists())
			return;

		// Target size is the configured maximum, but at least 1.
		final int size = Math.max(1, Config2.arenavoting_maxarenas);
		final boolean hasEvent = ArenaVotingPoolUpdateEvent.getHandlerList().getRegisteredListeners().length >= 1;
		List<Arena> pool;
		List<Arena> oldPool = Collections.emptyList();

		if(arena.getPlayers().isEmpty())
			pool = new ArrayList<>(0);
		else {
			pool = getTotalPool()
					.stream()
					.filter(a -> a.getStatus() == ArenaStatus.LOBBY) // only those in the lobby
					.filter(a -> a.getPlayers().isEmpty()) // only empty ones
					.filter(a -> a.getParticipatingVotingPool() == null || a.getParticipatingVotingPool() == this.arena) // never reuse an arena which is already in another pool
					.collect(Collectors.toCollection(ArrayList::new));

			Collections.shuffle(pool);

			// oldPool is the shuffled candidate list before trimming, and is only copied when some
			// listener exists.
			if(hasEvent)
				oldPool = Collections.unmodifiableList(new ArrayList<>(pool));

			// remove too many
			if(pool.size() > size){
				// prioritise those who have been already in last queue
				final Iterator<Arena> iter = pool.iterator();

				// Arenas not already pooled are dropped first, stopping once the size fits, so
				// pooled arenas and their votes survive. Example: size 3, candidates [A,B,C,D,E]
				// with B and D pooled: A goes (4 left), B is kept, C goes (3 left), giving
				// [B,D,E].
				while(iter.hasNext()){
					final Arena a = iter.next();

					if(poolEntries.containsKey(a))
						continue;

					iter.remove();

					if(pool.size() <= size)
						break;
				}

				if(pool.size() > size) // remove the surplus
					pool.removeAll(
							pool
									.stream()
									.filter(a -> a.getDisplayName().equalsIgnoreCase(a.getDisplayName()))
									.limit(pool.size() - size)
									.collect(Collectors.toList())
					);

				while(pool.size() > size) // just remove from the start
					pool.remove(0);
			}
		}

		// fire event
		if(hasEvent) {
			// Whatever list the event returns becomes the pool, with no further trimming or
			// filtering.
			final ArenaVotingPoolUpdateEvent evt = new ArenaVotingPoolUpdateEvent(this.arena, size, oldPool, pool);

			Bukkit.getPluginManager().callEvent(evt);

			// override the pool with what the developer defined
			pool = evt.getPool();
		}

		// remove those which are not in the pool
		for(Iterator<PoolEntry> iter = poolEntries.values().iterator(); iter.hasNext();){
			// An arena leaving the pool loses every vote cast for it and its back reference to
			// this lobby.
			final PoolEntry e = iter.next();

			if(pool.contains(e.arena))
				continue;

			final Arena2 a = ((Arena2) e.arena.getNative());

			// remove all voters
			voteEntries.keySet().removeAll(e.voters);
			a.getVotingHandler().votingPool = null;

			iter.remove();
		}

		// search for new
		for(Arena a : pool){
			final Arena2 a2 = ((Arena2) a.getNative());

			// Existing entries keep their voters and new arenas start with none; the back
			// reference set next is what the candidate filter checks to keep arenas out of other
			// pools.
			poolEntries.computeIfAbsent(a, (k) -> new PoolEntry(k, new ArrayList<>()));

			a2.getVotingHandler().votingPool = this.arena;
		}
	}

	/**
	 * Winners are all entries tied for the most votes; those needing more players than the lobby
	 * holds are dropped, then those not in LOBBY or without room for the whole lobby, and one
	 * survivor is chosen at random. Each failure restarts the countdown at 1.5 times the lobby
	 * time, truncated, e.g. 60 gives 90.
	 */
	public void endVoting(){
		final Arena2 lobbyArena = ((Arena2) this.arena.getNative());
		// Copied before the loop because kicking players changes the lobby's registry.
		final Collection<Player> players = new ArrayList<>(lobbyArena.getPlayerRegistry().getAll());
		final Runnable onFail = () -> {
			final int duration = (int) (lobbyArena.getLobbyTime() * 1.5);
			final CountdownTask task = new CountdownTask(duration);

			lobbyArena.startCountdown(task);
		};

		if(poolEntries.isEmpty()){
			this.arena.broadcast(MessageBuilder.ofConfig(Message.ArenaVoting_Recount_NoArenaToVote));

			onFail.run();
			return;
		}

		// get the winner arenas
		final List<Arena> winnerArenas = poolEntries.values()
				// get arenas with the most voters
				.stream().filter(e -> e.voters.size() == poolEntries.values().stream().max(Comparator.comparingInt(oe -> oe.voters.size())).get().voters.size())
				.map(e -> e.arena)
				.collect(Collectors.toList());

		// not enough players
		winnerArenas.removeIf(a -> players.size() < a.getMinPlayers());

		// no arenas left
		if(winnerArenas.isEmpty()){
			this.arena.broadcast(MessageBuilder.ofConfig(Message.TooLess_Players));

			onFail.run();
			return;
		}

		// exclude those which are not in lobby or don't have enough slots left
		winnerArenas.removeIf(a -> a.getStatus() != ArenaStatus.LOBBY || players.size() + a.getPlayers().size() > a.getMaxPlayers());

		// Unlike the two earlier failures, this one broadcasts nothing.
		if(winnerArenas.isEmpty()){
			onFail.run();
			return;
		}

		Collections.shuffle(winnerArenas);

		final Arena winnerArena = winnerArenas.get(0);

		// broadcast
		this.arena.broadcast(MessageBuilder.ofConfig(Message.ArenaVoting_End)
				.setPlaceholder("arena", winnerArena.getDisplayName()));

		// join new arena
		for(Player user : players){
			// leave current arena
			this.arena.kickPlayer(user, KickReason.VOTING_SWITCH_ARENA);

			// join new arena
			final AddPlayerIssue issue = winnerArena.addPlayer(user, null, AddPlayerCause.VOTING_SWITCH_ARENA);

			// A player the winner refuses has already been kicked from the lobby, so they get the
			// hint, if any, and are sent to the hub.
			if(issue != null){
				final MessageBuilder msg = (MessageBuilder) issue.getHintMessage(winnerArena);

				if(msg != null)
					msg.send(user);

				ServiceRegistry.teleportManager.teleportToHub(user);
			}
		}
	}

	/**
	 * Pairs a candidate arena with the players voting for it; voters is changed in place by
	 * setChoice and unsetChoice.
	 */
	static class PoolEntry {

		final Arena arena;
		final Collection<Player> voters;

		public PoolEntry(Arena arena, Collection<Player> voters) {
			this.arena = arena;
			this.voters = voters;
		}

	}

}
