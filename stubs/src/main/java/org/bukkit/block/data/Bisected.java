// Part of the stand-in for the Minecraft server.
package org.bukkit.block.data;

public interface Bisected extends BlockData {

    enum Half {
        TOP,
        BOTTOM
    }
}
