package de.ralvoria.bedwars;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks which keys are active and turns requests into activations. request starts a Bukkit timer
 * that polls a key until it is unlocked or the attempts run out, then calls setActive and runs
 * every queued callback. The checks and setActive calls go through the supplied executor, while
 * attempts are counted on the timer. setActive calls are serialized by synchronizing on
 * activeKeys, and cancel undoes an active or pending key.
 */
public abstract class RemoteCache<T> {

    /**
     * With the first run after 1 tick and a 50-tick period, the fourth run, which forces
     * activation, comes 151 ticks after the request.
     */
    private static final int
            MAX_ATTEMPTS = 4,
            CHECK_PERIOD_TICKS = 50;

    private final Consumer<Runnable> executor;
    private final Set<T> activeKeys = Sets.newConcurrentHashSet();
    private final Map<T, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private String tag = null;

    public RemoteCache(final Consumer<Runnable> executor){
        this.executor = executor;
    }

    protected abstract boolean isLocked(final T key);

    protected abstract void setActive(final T key, final boolean active);

    protected abstract boolean isStillValid(final T key);

    public void setTag(final String tag){
        // The same tag again is a no-op; a new tag re-applies setActive(true) to every active key
        // on the executor.
        if ((this.tag != null) && this.tag.equals(tag))
            return;

        this.tag = tag;

        if (!activeKeys.isEmpty()) {
            executor.accept(() -> {
                synchronized (activeKeys) {
                    for (T key: activeKeys)
                        setActive(key, true);
                }
            });
        }
    }

    /**
     * Returns `true` if the request is active
     *
     */
    public boolean isActive(final T key){
        return activeKeys.contains(key);
    }

    /**
     * Returns `true` if it's not active and this request will be active within a certain time frame
     *
     */
    public boolean request(final T key, final Runnable callback){
        // An already active key runs the callback at once on the caller's thread and returns
        // false.
        if (activeKeys.contains(key)) {
            callback.run();
            return false;
        }

        final PendingRequest existing = pendingRequests.get(key);

        // A pending key just queues the extra callback, which runs with the others.
        if (existing != null) {
            existing.callbacks.add(callback);
            return false;
        }

        final PendingRequest request = new PendingRequest();
        request.callbacks.add(callback);
        request.task = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, () -> {
            // Counted on the timer task and read later inside the executor task.
            request.attempts++;

            executor.accept(() -> {
                // A key that is no longer valid is dropped, but its callbacks still run even
                // though the key never becomes active.
                if (!isStillValid(key)) {
                    request.task.cancel();
                    pendingRequests.remove(key);
                    request.flushCallbacks();
                } else {
                    // The key activates once isLocked is false or the attempts run out.
                    if ((request.attempts >= MAX_ATTEMPTS) || !isLocked(key)) {
                        synchronized (activeKeys) {
                            setActive(key, true);
                        }

                        request.task.cancel();
                        activeKeys.add(key);
                        pendingRequests.remove(key);
                        request.flushCallbacks();
                    }
                }
            });
        }, 1L, CHECK_PERIOD_TICKS);

        // Stored after the timer is created; the timer's first run comes at least one tick later.
        pendingRequests.put(key, request);
        return true;
    }

    public boolean cancel(final T key){
        // An active key is removed at once and deactivated on the executor; a pending one has its
        // timer stopped, gets setActive(false) and still runs its waiting callbacks.
        if (activeKeys.remove(key)) {
            executor.accept(() -> {
                synchronized (activeKeys) {
                    setActive(key, false);
                }
            });

            return true;
        } else {
            final PendingRequest request = pendingRequests.remove(key);

            if (request == null)
                return false;

            request.task.cancel();
            executor.accept(() -> {
                synchronized (activeKeys) {
                    setActive(key, false);
                }

                request.flushCallbacks();
            });

            return true;
        }
    }

    public String getTag(){
        return tag;
    }

    static class PendingRequest {

        int attempts = 0;

        BukkitTask task;
        final Queue<Runnable> callbacks = new ConcurrentLinkedQueue<>();

        private PendingRequest() {}

        private void flushCallbacks() {
            if (callbacks.isEmpty())
                return;

            synchronized (callbacks) {
                // Exceptions from each callback are printed and swallowed so later callbacks still
                // run; the queue is cleared afterwards, so a second flush runs nothing.
                for (Runnable callback: callbacks) {
                    try {
                        callback.run();
                    }catch(Throwable e){
                        e.printStackTrace();
                    }
                }

                callbacks.clear();
            }
        }
    }
}
