// Part of the stand-in for the Minecraft server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TNTPrimeEvent extends Event implements Cancellable {

    public enum PrimeCause { FIRE, REDSTONE, PLAYER, EXPLOSION, PROJECTILE }

    private final Block block;
    private final PrimeCause cause;
    private boolean cancelled;

    public TNTPrimeEvent(Block block, PrimeCause cause) {
        this.block = block;
        this.cause = cause;
    }

    public Block getBlock() {
        return block;
    }

    public PrimeCause getCause() {
        return cause;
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
