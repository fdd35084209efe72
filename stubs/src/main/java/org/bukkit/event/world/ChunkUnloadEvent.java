// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private boolean saveChunk;
    private boolean cancelled;

    public ChunkUnloadEvent(Chunk chunk) {
        this(chunk, true);
    }

    public ChunkUnloadEvent(Chunk chunk, boolean save) {
        super(chunk);
        this.saveChunk = save;
    }

    /** An old API's flag: a cancelled unload keeps the chunk loaded. */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public boolean isSaveChunk() {
        return saveChunk;
    }

    public void setSaveChunk(boolean saveChunk) {
        this.saveChunk = saveChunk;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
