// Stand-in for the Spigot API (no registry here serves it): whether sync-only actions from other threads throw.
package org.spigotmc;

public class AsyncCatcher {

    public static boolean enabled = true;

    /** Throws when called off the main thread while enabled. */
    public static void catchOp(String reason) {
        if (enabled && !org.bukkit.Bukkit.isPrimaryThread())
            throw new IllegalStateException("Asynchronous " + reason + "!");
    }
}
