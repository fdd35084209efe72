// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
