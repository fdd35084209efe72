package de.ralvoria.bedwars;

import lombok.Getter;

/**
 * Arena ticker that runs on a single persistent thread.
 * Runs a tight loop checking if it is time to tick the arenas.
 * Throttles when there are no arenas to tick.
 */
public class ArenaTicker2 {

    /**
     * 50 ms per tick gives 20 ticks a second.
     */
    private static final short TICK_MILLIS = 50; // 1 tick = 50 ms

    private boolean running = false;
    /**
     * null means no loop iteration has run yet.
     */
    private Boolean lastHadPlayers = null;
    private long nextTickTime = -1;
    private long lastUpdateTime = -1;
    private int tickCount = 0;
    @Getter
    private Thread thread;

    public void run(){
        if (running)
            return;

        running = true;
        lastHadPlayers = null;

        final ManagedThread thread = new ManagedThread(ManagedThread.ThreadKind.ARENA_TICKER, () -> {
            while (running) {
                try {
                    boolean currentHasPlayers = !ServiceRegistry.arenaManager.getRunningArenas().isEmpty();
                    // True on the first iteration and whenever arenas appear or vanish. The timer
                    // then resyncs instead of catching up on time spent idle.
                    boolean firstCall = lastHadPlayers == null || lastHadPlayers != currentHasPlayers;
                    lastHadPlayers = currentHasPlayers;

                    if (currentHasPlayers)
                        tickWithTiming(firstCall);
                    else
                        tickIdle(firstCall);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        // A daemon thread, so it does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        this.thread = thread;
    }

    public void stop() {
        // The loop exits only after its current iteration.
        running = false;
        thread = null;
    }

    // High precision timing loop - schedules ticks to exactly every 50ms.
    private void tickWithTiming(boolean firstCall) {
        long currentTime = System.currentTimeMillis();

        // On first call or after pause, sync to current time
        if (firstCall) {
            nextTickTime = System.currentTimeMillis();
            runTick(true);
        }
        else {
            // catch up ticks if we are behind
            while ((currentTime - nextTickTime) >= TICK_MILLIS) {
                nextTickTime += TICK_MILLIS;
                runTick(true);
            }
        }

        // calculate how long to sleep based on when the next tick is due
        long delayMS = (nextTickTime + TICK_MILLIS) - System.currentTimeMillis();

        // Sleeps until about 2 ms before the tick is due, capped at 50 ms. The loop spins through
        // the rest, so a delay of 30 sleeps 28.
        if (delayMS >= 3) // sleep until near the next tick -> rest will be busy wait for maximum accuracy
            ConfigUtil.sleep(Math.min(TICK_MILLIS, delayMS - 2));
    }

    private void tickIdle(boolean firstCall) {
        runTick(false);
        ConfigUtil.sleep(Config2.performance.updateInterval); // sleep separately during idle, as it is fine to not be exact to 50 ms.
    }

    // execute the tick. Exceptions are caught here so that they don't terminate the loop
    private void runTick(boolean hasPlayers) {
        try {
            doTick(hasPlayers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doTick(boolean hasPlayers) {
        // tickCount does not advance until the database is set.
        if(ServiceRegistry.database == null) // not initialized yet, dont run arena ticks
            return;

        tickCount++;

        // update arena ticks
        for (Arena2 arena : ServiceRegistry.arenaManager.getRunningArenas()) {
            arena.getTicker().tickEffects(tickCount);
        }

        // update the managers, throttled to the configured interval while arenas are ticking
        if(!hasPlayers || (System.currentTimeMillis() - this.lastUpdateTime) >= Config2.performance.updateInterval){
            if(hasPlayers)
                this.lastUpdateTime = System.currentTimeMillis();

            ServiceRegistry.visibilityTracker.update();
            ServiceRegistry.bungeeChannel.getMessageQueue().tick();
        }
    }
}
