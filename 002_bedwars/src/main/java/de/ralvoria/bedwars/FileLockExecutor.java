/*
 * Runs file work on a fixed pool of low-priority, non-daemon threads and lets callers serialize
 * tasks that touch the same file. runLocked keeps one reference-counted monitor per File in a
 * shared map. The count is raised before waiting and lowered afterwards, so the entry lives only
 * while some thread holds or awaits it. submitLocked just moves runLocked onto the pool.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLockExecutor {

    private final ExecutorService executor;
    /**
     * Keys compare by File.equals, which compares abstract paths, so two different paths to one
     * file get separate locks; every access synchronizes on the map itself.
     */
    private final Map<File, AtomicInteger> lockCounts = new HashMap<>();

    public FileLockExecutor(){
        this(2);
    }
    public FileLockExecutor(final int threads){
        this.executor = Executors.newFixedThreadPool(threads, r -> {
            final ManagedThread thread = new ManagedThread(ManagedThread.ThreadKind.STORAGE_FS, r);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(false);
            return thread;
        });
    }

    public void runLocked(final File file, final Runnable r){
        AtomicInteger refCount = null;

        synchronized (lockCounts) {
            // The existing counter is reused, or a new one starts at 0 and becomes 1 below;
            // incrementing inside the map lock keeps a finishing thread from removing the entry
            // between lookup and use.
            refCount = lockCounts.compute(file, (k, count) -> count != null ? count: new AtomicInteger());
            refCount.incrementAndGet();
        }

        try {
            // The counter object doubles as the per-file monitor, so tasks for the same file run
            // one at a time.
            synchronized (refCount) {
                r.run();
            }
        } finally {
            synchronized (lockCounts) {
                // With two users the count goes 1, 2, then 1, 0, and only at 0 is the entry
                // removed; a throwing task still gets here through finally.
                if (refCount.decrementAndGet() <= 0)
                    lockCounts.remove(file);
            }
        }
    }

    public void submitLocked(final File file, final Runnable r){
        this.executor.execute(() -> runLocked(file, r));
    }

    public void submit(final Runnable r){
        this.executor.execute(r);
    }

    public void shutdown(){
        FileIO.shutdownExecutor(this.executor);
    }
}
