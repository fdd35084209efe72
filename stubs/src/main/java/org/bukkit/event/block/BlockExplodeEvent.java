// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final BlockState explodedBlockState;
    private final List<Block> blocks;
    private float yield;

    public BlockExplodeEvent(Block what, BlockState explodedBlockState, List<Block> blocks, float yield) {
        super(what);
        this.explodedBlockState = explodedBlockState;
        this.blocks = blocks;
        this.yield = yield;
    }

    public BlockState getExplodedBlockState() {
        return explodedBlockState;
    }

    public List<Block> blockList() {
        return blocks;
    }

    public float getYield() {
        return yield;
    }

    public void setYield(float yield) {
        this.yield = yield;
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
