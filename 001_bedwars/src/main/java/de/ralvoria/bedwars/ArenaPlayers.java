package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Who plays and who spectates in the arenas of this server, over all arenas: live views on the
 * arena manager and the spectator manager, keyed by player.
 */
public class ArenaPlayers {

	/** Every player of a match, with his record (which names his arena). */
	public static final Map<Player, ArenaPlayersHandler.PlayerRecord> players = new AbstractMap<Player, ArenaPlayersHandler.PlayerRecord>() {
		// Goes through get, so the check never builds the full map that entrySet creates over all
		// arenas.
		@Override
		public boolean containsKey(Object key) {
			return get(key) != null;
		}

		@Override
		public ArenaPlayersHandler.PlayerRecord get(Object key) {
			if (!(key instanceof Player))
				return null;

			final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer((Player) key);

			return arena != null ? arena.getPlayersHandler().getRecord((Player) key) : null;
		}

		@Override
		public Set<Entry<Player, ArenaPlayersHandler.PlayerRecord>> entrySet() {
			// A new snapshot is built on each call; changes to it do not reach the arenas. A
			// player in the records of two arenas keeps the last one found.
			final Map<Player, ArenaPlayersHandler.PlayerRecord> all = new java.util.LinkedHashMap<>();

			for (Arena2 arena : ServiceRegistry.arenaManager.getAll()) {
				for (ArenaPlayersHandler.PlayerRecord record : arena.getPlayersHandler().getRecords())
					all.put(record.getPlayer(), record);
			}

			return all.entrySet();
		}
	};

	/** Every spectator, with his session. */
	public static final Map<Player, Spectating> spectators = new AbstractMap<Player, Spectating>() {
		@Override
		public boolean containsKey(Object key) {
			return key instanceof Player && SpectatorManager.isSpectating((Player) key);
		}

		@Override
		public Spectating get(Object key) {
			if (!(key instanceof Player))
				return null;

			final PlayerSession session = SpectatorManager.getSpectator((Player) key);

			// Each call wraps the session in a new Spectating, so two lookups give different
			// objects for the same session.
			return session != null ? new Spectating(session) : null;
		}

		@Override
		public Set<Entry<Player, Spectating>> entrySet() {
			// The view reads SpectatorManager.getAll() anew for every iteration and every size().
			return new AbstractSet<Entry<Player, Spectating>>() {
				@Override
				public Iterator<Entry<Player, Spectating>> iterator() {
					final Iterator<PlayerSession> it = SpectatorManager.getAll().iterator();

					return new Iterator<Entry<Player, Spectating>>() {
						@Override
						public boolean hasNext() {
							return it.hasNext();
						}

						@Override
						public Entry<Player, Spectating> next() {
							final PlayerSession session = it.next();

							// The entries are immutable: setValue throws
							// UnsupportedOperationException, and so does remove on this iterator.
							return new SimpleImmutableEntry<>(session.getPlayer(), new Spectating(session));
						}
					};
				}

				@Override
				public int size() {
					return SpectatorManager.getAll().size();
				}
			};
		}
	};

	/**
	 * Lets the player spectate the arena; returns his session, or null when he could not.
	 */
	@Nullable
	public static PlayerSession spectate(Player player, Arena2 arena, SpectateReason reason) {
		return SpectatorManager.spectate(player, arena, reason);
	}

	/** Where spectators of the arena appear. */
	@Nullable
	public static Location getSpectatorSpawn(Arena2 arena) {
		// The null team is cast to pick the overload; it asks for the location that belongs to no
		// team.
		return SpectatorManager.getSpectateLocation(arena, (Team) null);
	}

	@Nullable
	public static Location getSpectatorLocation(Arena2 arena) {
		return getSpectatorSpawn(arena);
	}


	/**
	 * A spectator and the arena he watches.
	 */
	public static class Spectating {

		private final PlayerSession session;

		Spectating(PlayerSession session) {
			this.session = session;
		}

		public Player getPlayer() {
			return this.session.getPlayer();
		}

		public Arena2 getArena() {
			return this.session.getNativeArena();
		}

		public PlayerSession getSession() {
			return this.session;
		}
	}
}
