// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public abstract class ServerEvent extends Event {

    public ServerEvent() {
    }

    public ServerEvent(boolean isAsync) {
        super(isAsync);
    }
}
