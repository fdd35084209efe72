// Stand-in server (no Minecraft server can be had here): the scheduler. Sync tasks run on the thread that
// ticks the server, when their tick comes; async tasks run on pooled threads (delayed ones once their tick comes).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private static final Logger LOGGER = Logger.getLogger("Scheduler");

    private final AtomicInteger ids = new AtomicInteger(1);
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> a.nextRun != b.nextRun
            ? Long.compare(a.nextRun, b.nextRun) : Integer.compare(a.id, b.id));
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Map<Integer, Task> running = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "Stand-in Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final java.util.Queue<Runnable> mainThreadJobs = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private volatile long currentTick = -1;

    /** A job for the main thread, run at the start of the next tick (no plug-in needed). */
    public void addMainThreadJob(Runnable job) {
        mainThreadJobs.add(job);
    }

    /** A scheduled task: runs once (period -1) or every period ticks. */
    private final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = ids.getAndIncrement();
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }

        @Override
        public void run() {
            running.put(id, this);
            try {
                runnable.run();
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            } finally {
                running.remove(id);
                if (period <= 0 && !sync)
                    tasks.remove(id);
            }
        }
    }

    /** Runs what is due at this tick: sync tasks on the calling thread, async ones handed to the pool. */
    public void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        Runnable job;
        while ((job = mainThreadJobs.poll()) != null) {
            try {
                job.run();
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Main thread job generated an exception", t);
            }
        }
        final List<Task> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().nextRun <= tick)
                due.add(queue.poll());
        }
        for (Task task : due) {
            if (task.cancelled) {
                tasks.remove(task.id);
                continue;
            }
            if (task.sync)
                task.run();
            else
                executor.execute(task);
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            } else if (task.sync) {
                tasks.remove(task.id);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null)
            throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        if (delay < 0L)
            delay = 0L;
        if (period == 0L)
            period = 1L;
        else if (period < -1L)
            period = -1L;
        final Task task = new Task(plugin, runnable, sync, currentTick + Math.max(delay, 1L), period);
        tasks.put(task.id, task);
        // Unlike CraftBukkit, whose scheduler hands even an undelayed one-shot async task to its
        // pool only at the next heartbeat, this stub starts it at once, so the task may already be
        // running or finished before runTaskAsynchronously returns, and it runs even if the server
        // is never ticked.
        if (!sync && delay == 0L && period <= 0) {
            // an async task without delay needs no tick to start
            executor.execute(task);
            return task;
        }
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L).id;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleSyncDelayedTask(plugin, task, 0L);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period).id;
    }

    @Override
    public void cancelTask(int taskId) {
        final Task task = tasks.remove(taskId);
        if (task == null)
            return;
        task.cancelled = true;
        synchronized (queue) {
            queue.remove(task);
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values()))
            if (task.owner.equals(plugin))
                cancelTask(task.id);
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        return running.containsKey(taskId);
    }

    @Override
    public boolean isQueued(int taskId) {
        final Task task = tasks.get(taskId);
        return task != null && !task.cancelled && !running.containsKey(taskId);
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        final List<BukkitTask> pending = new ArrayList<>();
        for (Task task : tasks.values())
            if (!task.cancelled)
                pending.add(task);
        return pending;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    /** Stops the async threads (at server shutdown). */
    public void shutdown() {
        executor.shutdownNow();
    }
}
