package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * Hands out the block records of a regeneration file one after another.
 */
public interface RecordReader {

    /**
     * Whether nextRecord() can return without waiting for more data.
     */
    boolean hasAvailable();

    /**
     * Returns the next record, or null once every record has been read.
     */
    @Nullable BlockRecord nextRecord();
}
