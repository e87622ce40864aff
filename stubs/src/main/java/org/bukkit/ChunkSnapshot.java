// Part of the stand-in for the Minecraft server.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {

    int getX();

    int getZ();

    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);

    boolean isSectionEmpty(int section);
}
