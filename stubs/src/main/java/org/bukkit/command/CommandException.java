// Stand-in for the Bukkit API (no registry here serves it): what a command's executor threw.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
