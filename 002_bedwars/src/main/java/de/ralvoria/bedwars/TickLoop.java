/*
 * Runs arena ticking on one daemon background thread. While any arena exists it ticks every 50 ms
 * and catches up on missed steps; otherwise it ticks once per configured update interval. run
 * starts the thread only if it is not already running, and stop clears the flag so the loop ends
 * after its current pass. Each pass re-reads BedwarsGlobals.arenasCopy and resets timing whenever
 * arenas appear or disappear.
 */
package de.ralvoria.bedwars;


public class TickLoop {

    private static final short tickInterval = 50;
    private boolean running = false;
    /**
     * Null before the first pass, which makes that pass count as a mode change.
     */
    private Boolean lastHadArenas = null;
    private long lastTickTime = -1;
    private long lastPerfTime = -1;
    private int tickCount = 0;
    private Thread thread;


    public void run() {
        if (this.running)
            return;

        this.running = true;
        this.lastHadArenas = null;

        final ManagedThread tickThread = new ManagedThread(ManagedThread.ThreadKind.ARENA_TICKER, () -> {
            while (this.running) {
                try {
                    final boolean hasArenas = !BedwarsGlobals.arenasCopy.isEmpty();
                    final boolean first = this.lastHadArenas == null || this.lastHadArenas != hasArenas;

                    this.lastHadArenas = hasArenas;

                    if (hasArenas)
                        this.tickCatchUp(first);
                    else
                        this.tickIdle(first);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tickThread.setPriority(Thread.NORM_PRIORITY - 1);
        tickThread.setDaemon(true);
        tickThread.start();

        this.thread = tickThread;
    }

    public void stop() {
        this.running = false;
        this.thread = null;
    }

    private void tickCatchUp(final boolean first) {
        final long now = System.currentTimeMillis();

        if (first) {
            this.lastTickTime = System.currentTimeMillis();
            this.tickSafely(true);
        } else {
            // Runs one tick per whole interval elapsed: with lastTickTime 1000 and now 1120, it
            // runs ticks for 1050 and 1100 and leaves the 20 ms remainder for the next pass.
            while (now - this.lastTickTime >= tickInterval) {
                this.lastTickTime += tickInterval;
                this.tickSafely(true);
            }
        }

        final long remain = this.lastTickTime + tickInterval - System.currentTimeMillis();

        // Sleeps until about 2 ms before the next step, capped at one interval: remain 30 sleeps
        // 28, while a remain below 3 loops again without sleeping.
        if (remain >= 3)
            BedwarsGlobals.sleep(Math.min(tickInterval, remain - 2));
    }

    private void tickIdle(@SuppressWarnings("unused") boolean first) {
        this.tickSafely(false);
        BedwarsGlobals.sleep(Config2.performance.updateInterval);
    }

    private void tickSafely(final boolean catchUp) {
        try {
            this.doTick(catchUp);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void doTick(final boolean catchUp) throws Exception {
        // Before storage exists nothing ticks and tickCount does not advance.
        if (BedwarsGlobals.storage == null)
            return;

        this.tickCount++;

        for (final Arena2 arena : BedwarsGlobals.arenasCopy)
            arena.getTicker().tick();

        // Idle ticks always flush; catch-up ticks flush at most once per updateInterval, and the
        // initial lastPerfTime of -1 makes the first one flush immediately.
        if (!catchUp || System.currentTimeMillis() - this.lastPerfTime >= Config2.performance.updateInterval) {
            if (catchUp)
                this.lastPerfTime = System.currentTimeMillis();

            BedwarsGlobals.hologramViewers.flush();

            BedwarsGlobals.bungeeChannel.getHandler().flush();
        }
    }

    public Thread getThread() {
        return thread;
    }
}
