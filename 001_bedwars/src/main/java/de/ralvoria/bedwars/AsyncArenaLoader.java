/*
 * Loads an arena file on the given executor and streams its block records to the caller through a
 * bounded queue. The LoadResult is handed over, with its reader replaced, before any record is
 * read. Regeneration can then start while this thread keeps pulling records from the original
 * reader into the queue. An end marker is queued after the last record or after a failure.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import lombok.SneakyThrows;

public class AsyncArenaLoader {

    public static void loadAsync(File file, int blockBatchSize, int blockMaxPending,
                                 Executor executor,
                                 Consumer<LoadResult> onComplete, Consumer<Exception> onError) {
        executor.execute(() -> {
            try {
                LoadResult result = ArenaFile.load(file, blockBatchSize, blockMaxPending);

                // Without a reader there is nothing to stream, so the result is passed on
                // unchanged.
                if (result.reader == null) {
                    onComplete.accept(result);
                    return;
                }

                // Capacity 100 bounds memory; put blocks this thread whenever the consumer falls
                // behind.
                final BlockingQueue<BlockRecord> recordsQueue = new ArrayBlockingQueue<>(100);
                final RecordReader oldReader = result.reader;

                result.reader = new RecordReader() {

                    @Override
                    public boolean hasAvailable() {
                        // Lets tick-based consumers poll without blocking.
                        return !recordsQueue.isEmpty();
                    }

                    @Override
                    @SneakyThrows({InterruptedException.class})
                    public BlockRecord nextRecord() {
                        // take blocks until a record arrives; the end marker becomes null, which
                        // consumers treat as the end of the records.
                        final BlockRecord record = recordsQueue.take();

                        if (record.isEndMarker())
                            return null;

                        return record;
                    }
                };

                // hand the result over before the queue gets filled
                onComplete.accept(result);

                try {
                    while (true) {
                        final BlockRecord record = oldReader.nextRecord();

                        // The block store is flushed whenever the queue has no room or the store
                        // is not yet ready, before this thread can block in put.
                        if (result.blockStore != null && (recordsQueue.remainingCapacity() == 0 || !result.blockStore.isReady()))
                            result.blockStore.flush();

                        if (record == null)
                            break;

                        recordsQueue.put(record);
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    // The end marker is queued before rethrowing, so a consumer blocked in take is
                    // released.
                    recordsQueue.put(BlockRecord.createEndMarker());
                    throw e;
                }

                recordsQueue.put(BlockRecord.createEndMarker());

                if (result.blockStore != null)
                    result.blockStore.flush();
            } catch (InterruptedException e) { // ignore
            } catch (Exception e) {
                onError.accept(e);
            }
        });
    }
}
