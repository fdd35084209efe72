// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {

    public UnknownDependencyException(String message) {
        super(message);
    }
}
