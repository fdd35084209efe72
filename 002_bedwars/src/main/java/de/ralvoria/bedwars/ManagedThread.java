package de.ralvoria.bedwars;

// names the thread after its kind, so that it can easily be identified
public class ManagedThread extends Thread {
    /**
     * Creates a thread without extra info; kinds flagged requiresInfo reject this with an
     * IllegalArgumentException.
     */
    public ManagedThread(final ThreadKind kind, final Runnable runnable) {
        this(kind, null, runnable);
    }

    /**
     * The name is "MBedwars: <KIND>" plus " - <info>" when info is given. The check runs after the
     * super call because the constructor call has to come first.
     */
    public ManagedThread(final ThreadKind kind, final String threadInfo, final Runnable runnable) {
        super(runnable, "MBedwars: " + kind.name() + (threadInfo != null ? " - " + threadInfo : ""));

        if (kind.requiresInfo && threadInfo == null)
            throw new IllegalArgumentException(kind.name() + " requires info parameter");

        // Priority 3 sits below the default 5, so these threads yield to the main server thread.
        setPriority(3);
    }

    public enum ThreadKind {
        /**
         * A thread that regenerates an arena.<br/>
         * <b>requiresInfo: </b>True
         */
        ARENA_REGENERATION(true),

        /**
         * A thread that automates the cloning/copying process of an arena.<br/>
         * <b>requiresInfo: </b>False
         * */
        ARENA_AUTO_CLONING(false),

        /**
         * A thread that ticks the arenas.
         * <br/><b>requiresInfo: </b>False
         * */
        ARENA_TICKER(false),

        /**
         * A thread which handles the storage.
         * <br/><b>requiresInfo: </b>True
         * */
        STORAGE(true),

        /**
         * A thread used by the storage to access the file system.
         * <br/><b>requiresInfo: </b>False
         * */
        STORAGE_FS(false),

        /**
         * A thread used by the web service.
         * <br/><b>requiresInfo: </b>False
         * */
        WEB_SERVICE(false),

        /**
         * A thread used for migrating from one storage type to another.
         * <br/><b>requiresInfo: </b>True
         * */
        MIGRATION(true),

        /**
         * A thread used for creating backups.
         * <br/><b>requiresInfo: </b>False
         * */
        BACKUP(false),

        /**
         * A thread used for various small internal tasks.
         * <br/><b>requiresInfo: </b>False
         * */
        SPONTANEOUS_PROCESSOR(false);

        /**
         * When true, the thread must be constructed with a non-null info string.
         */
        final private boolean requiresInfo;

        ThreadKind(final boolean requiresInfo) {
            this.requiresInfo = requiresInfo;
        }
    }
}
