package de.ralvoria.bedwars;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;

/**
 * Keeps a key (a player) locked by this server in a shared storage, so that two servers of a
 * network don't load and write the same player's data at once. The storage itself is reached
 * through the abstract methods, which are always called through the given executor (the storage's
 * connector thread). While another server holds the lock, lock() tries again every half second
 * until the lock is free or the key went offline.
 */
public abstract class LockManager<K> {

    /**
     * Ticks between two attempts to take a lock that another server holds.
     */
    private static final long RETRY_DELAY_TICKS = 10L;

    /**
     * Computed once and shared by all managers.
     */
    private static String defaultServerName;

    private final Consumer<Runnable> executor;
    @Getter @Setter
    private volatile String serverName;
    /**
     * The keys this server holds; only the presence of a key counts.
     */
    private final Map<K, Boolean> locked = new ConcurrentHashMap<>();

    public LockManager(Consumer<Runnable> executor, String serverName) {
        this.executor = executor;
        this.serverName = serverName;
    }

    /**
     * Whether another server has locked the key. Called on the executor.
     */
    protected abstract boolean isLockedByOtherServer(K key);

    /**
     * Writes (true) or removes (false) this server's lock of the key. Called on the executor.
     */
    protected abstract void setLocked(K key, boolean locked);

    /**
     * Whether the key (the player) is still on this server; nothing is locked for one who left.
     */
    protected abstract boolean isOnline(K key);

    /**
     * Locks the key for this server and then runs the callback (on the executor). The callback
     * doesn't run if the key goes offline while it waits for another server's lock.
     */
    public void lock(K key, Runnable onLocked) {
        // Even the first attempt runs on the executor, so the storage is only reached there.
        this.executor.accept(() -> tryLock(key, onLocked));
    }

    private void tryLock(K key, Runnable onLocked) {
        // A key that went offline, also between retries, ends the attempt with neither lock nor
        // callback.
        if (!isOnline(key))
            return;

        if (isLockedByOtherServer(key)) {
            // The wait runs as a Bukkit async task and the retry goes back to the executor, so the
            // executor isn't blocked while waiting; 10 ticks are half a second.
            Bukkit.getScheduler().runTaskLaterAsynchronously(MBedwars.instance,
                    () -> this.executor.accept(() -> tryLock(key, onLocked)), RETRY_DELAY_TICKS);
            return;
        }

        // Stored before the local record and the callback, so onLocked runs only once the lock is
        // written.
        setLocked(key, true);
        this.locked.put(key, Boolean.TRUE);
        onLocked.run();
    }

    /**
     * Removes this server's lock of the key. Call it on the executor.
     */
    public void release(K key) {
        // The local record goes first, so isLocked is already false while the storage is updated.
        this.locked.remove(key);
        setLocked(key, false);
    }

    /**
     * Whether this server took the lock of the key and hasn't released it yet.
     */
    public boolean isLocked(K key) {
        return this.locked.containsKey(key);
    }

    /**
     * The name this server writes into the locks when none is configured: the host's name and the
     * server's folder, which stay the same across restarts and differ between servers.
     */
    public static synchronized String getDefaultServerName() {
        // Synchronized, so concurrent first calls compute the name only once.
        if (defaultServerName == null) {
            String host;

            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                // On a failed lookup, the working directory alone sets the name apart.
                host = "localhost";
            }

            // The working directory's path, e.g. host "node1" in "/srv/bw" gives "node1:/srv/bw".
            defaultServerName = host + ":" + new File("").getAbsolutePath();
        }

        return defaultServerName;
    }
}
