// Part of the stand-in for the Minecraft server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockFromToEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    /**
     * toBlock is dropped here; Bukkit keeps it and getToBlock returns it.
     */
    public BlockFromToEvent(Block block, Block toBlock) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
