// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Pose;
import org.bukkit.event.HandlerList;

public class EntityPoseChangeEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Pose pose;

    public EntityPoseChangeEvent(Entity who, Pose pose) {
        super(who);
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
