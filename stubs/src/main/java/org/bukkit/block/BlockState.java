// Part of the stand-in for the Minecraft server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {

    Block getBlock();

    Material getType();

    BlockData getBlockData();
}
