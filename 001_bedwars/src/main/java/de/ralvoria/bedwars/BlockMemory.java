package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the block records of a regeneration file in memory, sorted into 16x16x16 sections, so that
 * a regeneration can look up the saved block of any position. It is filled by flush(), which takes
 * whatever the reader has available without waiting; it is ready once the reader has reported its
 * end. A second record for an already known position counts as a mismatch.
 */
public class BlockMemory {

    private final RecordReader reader;
    private final Map<Long, BlockSection> sections = new HashMap<>();
    /**
     * Volatile, so isReady and getMismatchCount can be read from other threads without the lock
     * flush holds.
     */
    private volatile boolean ready;
    private volatile int mismatchCount;

    public BlockMemory(RecordReader reader) {
        this.reader = reader;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getMismatchCount() {
        return this.mismatchCount;
    }

    /**
     * Moves every available record of the reader into the memory.
     */
    public synchronized void flush() {
        if (this.ready)
            return;

        // Stops when the reader has nothing more right now; flush must be called again until the
        // memory is ready.
        while (this.reader.hasAvailable()) {
            final BlockRecord record = this.reader.nextRecord();

            // A null record or the end marker ends reading for good; later calls to flush return
            // at once.
            if (record == null || record.isEndMarker()) {
                this.ready = true;
                return;
            }

            add(record);
        }
    }

    private void add(BlockRecord record) {
        // ">> 4" rounds down, so coordinate -1 falls in section -1, not 0.
        final int sectionX = record.getX() >> 4, sectionZ = record.getZ() >> 4, sectionY = record.getY() >> 4;
        final BlockSection section = this.sections.computeIfAbsent(sectionKey(sectionX, sectionZ, sectionY), k -> new BlockSection());

        // The newer record replaces the older one at that position.
        if (!section.put(record))
            this.mismatchCount++;
    }

    public @Nullable BlockSection getSection(int sectionX, int sectionZ, int sectionY) {
        // Throws IllegalStateException until the end has been read.
        checkReady();

        return this.sections.get(sectionKey(sectionX, sectionZ, sectionY));
    }

    public boolean hasRecord(int x, int y, int z) {
        final BlockSection section = getSection(x >> 4, z >> 4, y >> 4);

        return section != null && section.getRecord(x, y, z) != null;
    }

    private void checkReady() {
        if (!this.ready)
            throw new IllegalStateException("The blocks memory isn't ready yet");
    }

    /**
     * Section -1 is stored as 0x3FFFFFF in its field. Keys stay distinct only while the values fit
     * their bit widths.
     */
    private static long sectionKey(int sectionX, int sectionZ, int sectionY) {
        // x and z take 26 bits each (enough for +-30 million blocks), y the remaining 12
        return ((long) (sectionX & 0x3FFFFFF) << 38) | ((long) (sectionZ & 0x3FFFFFF) << 12) | (sectionY & 0xFFF);
    }

    /**
     * The records of one 16x16x16 cube, indexed by the position within it.
     */
    public static class BlockSection {

        private final BlockRecord[] records = new BlockRecord[16 * 16 * 16];

        private static int indexOf(int x, int y, int z) {
            // Position (5, 2, 3) gives index (2 << 8) | (3 << 4) | 5 = 565, and (-1, -1, -1) gives
            // 4095.
            return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        }

        /**
         * Returns false if the position already held a record (the new one replaces it).
         */
        boolean put(BlockRecord record) {
            final int index = indexOf(record.getX(), record.getY(), record.getZ());
            final boolean free = this.records[index] == null;

            this.records[index] = record;
            return free;
        }

        public @Nullable BlockRecord getRecord(int x, int y, int z) {
            return this.records[indexOf(x, y, z)];
        }
    }
}
