// Part of the stand-in for the Minecraft server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Leaves extends Waterlogged {

    /** Persistent leaves never decay. */
    boolean isPersistent();

    void setPersistent(boolean persistent);
}
