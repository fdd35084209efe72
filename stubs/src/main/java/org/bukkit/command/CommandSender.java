// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    String getName();

    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String message : messages)
            sendMessage(message);
    }

    default Server getServer() {
        return Bukkit.getServer();
    }
}
