// Part of the stand-in for the Minecraft server.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPistonExtendEvent extends Event implements Cancellable {
    private final Block piston;
    private final List<Block> blocks;
    private boolean cancelled;

    public BlockPistonExtendEvent(Block piston, List<Block> blocks) {
        this.piston = piston;
        this.blocks = blocks;
    }

    public Block getBlock() {
        return piston;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
