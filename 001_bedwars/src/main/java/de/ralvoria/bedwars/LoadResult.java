/*
 * Outcome of loading an arena: either an error status with a message, or SUCCESS with the arena
 * data and a reader for its block records.
 */
package de.ralvoria.bedwars;

public class LoadResult {

    public final LoadStatus status;
    public final String message;
    public final ArenaData arena;
    /**
     * Left non-final so a caller can swap in another reader.
     */
    public RecordReader reader;
    public BlockMemory blockStore;
    public Runnable onComplete;

    public LoadResult(LoadStatus status, String message) {
        this.status = status;
        this.message = message;
        this.arena = null;
        this.reader = null;
    }

    public LoadResult(ArenaData arena, RecordReader reader, Runnable onComplete) {
        this.status = LoadStatus.SUCCESS;
        this.message = null;
        this.arena = arena;
        this.reader = reader;
        this.onComplete = onComplete;
    }
}
