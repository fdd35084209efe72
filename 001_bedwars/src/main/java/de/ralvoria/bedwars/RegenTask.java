/*
 * Base for arena regeneration tasks that run tick by tick on the main thread. start marks the task
 * running and loads every chunk overlapping the arena, pinning each with a chunk ticket on minor
 * version 14 and later. Only then does it schedule a repeating task that calls the subclass's tick
 * once per server tick. finish stops the timer, removes the tickets and reports the result on the
 * main thread. Each scheduled callback checks the running flag, so stop halts work in progress.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public abstract class RegenTask {

    /**
     * Milliseconds allowed per tick, derived from the configured percentage: 100 gives 50 ms and
     * 50 gives 25 ms.
     */
    protected final int timeBudgetMillis = (int) (Config2.regeneration_speed_percentage * 0.5);
    protected BiConsumer<Boolean, String> onFinish;
    @Getter protected boolean running;
    protected BukkitTask task;
    protected Chunk[] chunks;

    public abstract boolean usesBlockMemory();

    protected abstract void tick();

    public boolean start(Arena2 arena, ArenaData arenaFile, RecordReader reader, @Nullable BlockMemory blockMemory, BiConsumer<Boolean, String> onFinish) {
        // A task that is already running is not restarted; the caller gets false.
        if (isRunning())
            return false;

        this.running = true;
        this.onFinish = onFinish;

        // Tick scheduling waits until every chunk is loaded, so subclasses can rely on chunks
        // being filled.
        loadChunks(arena, this::scheduleTick);
        return true;
    }

    public boolean stop() {
        if (!isRunning())
            return false;

        this.running = false;

        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }

        // Tickets are only added on version 14 and later; null entries are skipped because stop
        // can come before every chunk has loaded.
        if (this.chunks != null && ServerVersion.getCurrentHandler().getMinorVersion() >= 14) {
            for (Chunk chunk : this.chunks) {
                if (chunk == null)
                    continue;

                ((AttributeVersionAdapter) ServerVersion.getNms())
                        .removeChunkTicket(chunk.getWorld(), chunk.getX(), chunk.getZ(), MBedwars.instance);
            }
        }

        return true;
    }

    private void scheduleTick() {
        // Delay 1 and period 1: the first tick runs on the next server tick, then one runs on
        // every tick.
        this.task = new BukkitRunnable() {
            public void run() {
                if (!isRunning()) {
                    cancel();
                    return;
                }

                try {
                    RegenTask.this.tick();
                } catch (Throwable e) {
                    e.printStackTrace();
                    complete(false);
                }
            }
        }.runTaskTimer(MBedwars.instance, 1L, 1L);
    }

    protected void loadChunks(Arena2 arena, Runnable onComplete) {
        if (!isRunning())
            return;

        // Called off the main thread, it re-runs itself there before touching any chunk.
        if (!Bukkit.isPrimaryThread()) {
            Scheduler.runOnMainThread(() -> loadChunks(arena, onComplete));
            return;
        }

        final World world = arena.getGameWorld();
        final long[] chunkKeys = chunkKeysOf(arena);
        // Shared by the callbacks: async loading uses it to hand out array slots in arrival order
        // and detect the last chunk, while the timer uses it as its resume point.
        final AtomicInteger index = new AtomicInteger(0);

        this.chunks = new Chunk[chunkKeys.length];

        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 14 &&
                ServerVersion.getCurrentHandler().supportsAsyncChunkLoading()) {
            for (long chunkKey: chunkKeys) {
                BukkitLookup.getChunkAsync(world, BitPacking.lowInt(chunkKey), BitPacking.highInt(chunkKey),
                        chunk -> {
                            if (!isRunning())
                                return;

                            final int i = index.getAndIncrement();

                            // Chunks land in arrival order, not in key order.
                            this.chunks[i] = chunk;

                            // make sure the chunk doesn't get unloaded
                            ((AttributeVersionAdapter) ServerVersion.getNms())
                                    .addChunkTicket(chunk.getWorld(), chunk.getX(), chunk.getZ(), MBedwars.instance);

                            // Whichever callback fills the last slot starts the ticks.
                            if (i + 1 == chunkKeys.length)
                                onComplete.run();
                        });
            }
        } else {
            // The fallback loads chunks synchronously, as many per tick as the time budget allows,
            // and resumes at index on the next run.
            this.task = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, () -> {
                final long startTime = System.currentTimeMillis();

                while (true) {
                    final int i = index.getAndIncrement();

                    if (i >= chunkKeys.length) {
                        // This timer is cancelled here, and onComplete then replaces this.task
                        // with the tick timer from scheduleTick.
                        this.task.cancel();
                        onComplete.run();
                        return;
                    }

                    final Chunk chunk = world.getChunkAt(BitPacking.lowInt(chunkKeys[i]), BitPacking.highInt(chunkKeys[i]));
                    this.chunks[i] = chunk;

                    // make sure the chunk doesn't get unloaded
                    if (ServerVersion.getCurrentHandler().getMinorVersion() >= 14) {
                        ((AttributeVersionAdapter) ServerVersion.getNms())
                                .addChunkTicket(chunk.getWorld(), chunk.getX(), chunk.getZ(), MBedwars.instance);
                    }

                    if (System.currentTimeMillis() - startTime >= this.timeBudgetMillis)
                        break;
                }
            }, 1L, 1L);
        }
    }

    protected void complete(boolean success) {
        finish(success, null);
    }

    protected void finish(boolean success, String failReason) {
        stop();
        // onFinish is always delivered on the main thread, after the task has been stopped.
        Scheduler.runOnMainThread(() -> this.onFinish.accept(success, failReason));
    }

    public static long[] chunkKeysOf(Arena2 arena) {
        final XYZ pos1loc = arena.getPosMin();
        final XYZ pos2loc = arena.getPosMax();
        // Shifting block coordinates by 4 gives chunk coordinates, e.g. x from -5 to 40 spans
        // chunks -1 to 2.
        final int chunkX1 = (int) pos1loc.getX() >> 4;
        final int chunkZ1 = (int) pos1loc.getZ() >> 4;
        final int chunkX2 = (int) pos2loc.getX() >> 4;
        final int chunkZ2 = (int) pos2loc.getZ() >> 4;
        // Both ends are inclusive, e.g. chunks -1 to 2 on x by 0 to 1 on z gives 4 × 2 = 8 keys.
        final int chunkCount = (chunkX2 - chunkX1 + 1) * (chunkZ2 - chunkZ1 + 1);

        // fill the chunk keys into a primitive array
        final long[] chunkKeys = new long[chunkCount];
        int i = 0;

        for (int x = chunkX1; x <= chunkX2; x++) {
            for (int z = chunkZ1; z <= chunkZ2; z++) {
                // Keys run x-major, then z, and loadChunks unpacks them with lowInt as x and
                // highInt as z.
                chunkKeys[i++] = BitPacking.pack(x, z);
            }
        }

        return chunkKeys;
    }
}
