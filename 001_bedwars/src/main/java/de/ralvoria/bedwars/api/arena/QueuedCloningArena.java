package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * An arena waiting in the cloning manager's queue to be cloned.
 */
public class QueuedCloningArena {

	private final Arena arena;
	private final Integer applyingPlayersPerTeam;
	private final boolean ignoringLimits;
	/**
	 * All callbacks of this entry; more can be added while it waits in the queue.
	 */
	private final List<Consumer<Optional<Arena>>> callbacks = new ArrayList<>();

	/**
	 * @param arena the arena that gets cloned
	 * @param applyingPlayersPerTeam the players per team the clone gets; null: the arena's
	 * @param ignoringLimits whether the clone is made even when the configured maximum of clones is reached
	 * @param callback gets the clone, or an empty optional when cloning failed; may be null
	 */
	public QueuedCloningArena(Arena arena, @Nullable Integer applyingPlayersPerTeam, boolean ignoringLimits,
			@Nullable Consumer<Optional<Arena>> callback){
		if(arena == null)
			throw new IllegalArgumentException("arena is null");

		this.arena = arena;
		this.applyingPlayersPerTeam = applyingPlayersPerTeam;
		this.ignoringLimits = ignoringLimits;

		// A null callback is simply not stored here, while addCallback rejects null.
		if(callback != null)
			this.callbacks.add(callback);
	}

	public Arena getArena(){
		return this.arena;
	}

	@Nullable
	public Integer getApplyingPlayersPerTeam(){
		return this.applyingPlayersPerTeam;
	}

	public boolean isIgnoringLimits(){
		return this.ignoringLimits;
	}

	public void addCallback(Consumer<Optional<Arena>> callback){
		if(callback == null)
			throw new IllegalArgumentException("callback is null");

		this.callbacks.add(callback);
	}

	public List<Consumer<Optional<Arena>>> getCallbacks(){
		// A read-only view, not a copy: callbacks added later show up in it too.
		return Collections.unmodifiableList(this.callbacks);
	}
}
