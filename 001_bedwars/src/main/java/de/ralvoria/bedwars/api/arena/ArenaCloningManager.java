/*
 * Declares access to cloned arenas, the worlds kept for cloning, and a queue of cloning entries
 * that can be added and removed by arena.
 */
package de.ralvoria.bedwars.api.arena;

import java.util.Collection;

import org.bukkit.World;

public interface ArenaCloningManager {

	boolean isActive();

	Collection<Arena> getClonedArenas();

	Collection<World> getClonePurposeWorlds();

	Collection<Arena> getQueue();

	Collection<QueuedCloningArena> getQueueEntries();

	boolean addToQueue(QueuedCloningArena entry);

	boolean removeFromQueue(Arena arena);
}
