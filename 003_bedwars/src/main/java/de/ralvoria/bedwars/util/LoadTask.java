/*
 * Worker thread tagged with a ThreadType and optional info text, from which both its thread name
 * and its describe label are built; the class also holds the JVM's ThreadMXBean for per-thread CPU
 * time.
 */
package de.ralvoria.bedwars.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.bukkit.ChatColor;

public class LoadTask extends Thread {

    /**
     * One bean for the whole JVM; CpuMonitor samples read per-thread CPU time from it in
     * nanoseconds.
     */
    private final static ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

    private final ThreadType type;
    private final String info;

    public LoadTask(ThreadType type){
        this(type, null);
    }

    public LoadTask(ThreadType type, String info){
        // The name becomes e.g. "MBedwars Thread (SQL)" or "MBedwars Thread (ArenaClone: x)".
        super("MBedwars Thread (" + type.name() + (info != null ? ": " + info : "") + ")");

        this.type = type;
        this.info = info;

        // Checked after super because Java requires super first; Netty_Uninject,
        // ArenaRegeneration, ArenaClone and Service reject a null info.
        if(type.requiresInfo && info == null)
            throw new IllegalStateException(type.name() + " requires an information!");
    }

    public static String describe(Thread thread){
        // Other threads get a dark aqua label: [MAIN] for ThreadUtil.mainThread, otherwise their
        // id; LoadTasks show type and info in aqua.
        if(!(thread instanceof LoadTask)){
            if(thread == ThreadUtil.mainThread)
                return ChatColor.DARK_AQUA + "[MAIN]";
            return ChatColor.DARK_AQUA + "[ID: " + thread.getId() +  "]";
        }

        final LoadTask me = (LoadTask) thread;

        String s = ChatColor.AQUA + me.getType().name();

        if (me.getInfo() != null)
            s += " (" + me.getInfo() + ")";

        return s;
    }

    public static ThreadMXBean getThreadMXBean(){
        return threadMxBean;
    }

    public ThreadType getType(){
        return this.type;
    }

    public String getInfo(){
        return this.info;
    }

    public enum ThreadType {
        BungeeCord(false),
        SQL(false),
        Netty_Uninject(true),
        ConfigLoad_Arenas(false),
        ConfigLoad_Languages(false),
        ArenaRegeneration(true),
        ArenaClone(true),
        Service(true),
        WebService(false),
        Holograms(false);

        private final boolean requiresInfo;

        private ThreadType(boolean requiresInfo){
            this.requiresInfo = requiresInfo;
        }

        public boolean requiresInfo(){
            return this.requiresInfo;
        }
    }
}
