// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class HangingBreakEvent extends HangingEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final RemoveCause cause;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    public RemoveCause getCause() {
        return cause;
    }

    public enum RemoveCause {
        ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
