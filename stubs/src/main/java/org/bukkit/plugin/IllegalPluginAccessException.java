// Stand-in for the Bukkit API (no registry here serves it): thrown when a disabled plug-in schedules or registers.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
