/*
 * Measures wall-clock milliseconds from start to later split or stop calls and stores each result
 * under a label. A clock value of 0 means "not running"; stop checks it, while record and split do
 * not.
 */
package de.ralvoria.bedwars;

import java.util.HashMap;
import java.util.Map;

public class PerformanceTimer {

    public boolean enabled;

    private long time = 0L;
    private final Map<String, Long> timings;

    public PerformanceTimer(final boolean enabled){
        this.enabled = enabled;
        this.timings = new HashMap<>(8);
    }

    public void start(){
        if (!enabled)
            return;

        this.time = System.currentTimeMillis();
    }

    public void stop(final TimerCategory category){
        stop(category, null);
    }

    public void stop(final TimerCategory category, final String subtext){
        if (this.time == 0L)
            return;

        record(category, subtext);

        this.time = 0L;
    }

    public void record(final TimerCategory category){
        record(category, null);
    }

    public void record(final TimerCategory category, final String subtext){
        // The key is the category name plus an optional ": subtext", and repeating a key
        // overwrites it; e.g. start at 1000 and split(ARENA_SCHEDULER) at 1040 stores 40 and
        // restarts the clock at 1040.
        this.timings.put(category + (subtext != null ? ": " + subtext: ""), System.currentTimeMillis() - this.time);
    }

    public void split(final TimerCategory category){
        split(category, null);
    }

    public void split(final TimerCategory category, final String subtext){
        record(category, subtext);

        this.time = System.currentTimeMillis();
    }

    public Map<String, Long> getTimings(){
        // Returns the live map, not a copy.
        return this.timings;
    }

    public enum TimerCategory {
        ARENA_SCHEDULER,
        ALL_ARENAS_SCHEDULER
    }
}
