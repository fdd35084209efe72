// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final IgniteCause cause;
    private final Entity ignitingEntity;
    private final Block ignitingBlock;

    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) {
        this(block, cause, ignitingEntity, null);
    }

    public BlockIgniteEvent(Block block, IgniteCause cause, Block ignitingBlock) {
        this(block, cause, null, ignitingBlock);
    }

    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity, Block ignitingBlock) {
        super(block);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }

    public IgniteCause getCause() {
        return cause;
    }

    /** The player who lit the fire, or null when no player did. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player ? (Player) ignitingEntity : null;
    }

    public Entity getIgnitingEntity() {
        return ignitingEntity;
    }

    public Block getIgnitingBlock() {
        return ignitingBlock;
    }

    public enum IgniteCause {
        LAVA,
        FLINT_AND_STEEL,
        SPREAD,
        LIGHTNING,
        FIREBALL,
        ENDER_CRYSTAL,
        EXPLOSION,
        ARROW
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
