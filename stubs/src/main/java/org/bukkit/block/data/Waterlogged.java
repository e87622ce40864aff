// Part of the stand-in for the Minecraft server.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {

    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
