// Part of the stand-in for the Minecraft server.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

public interface BlockData extends Cloneable {

    Material getMaterial();

    /** "minecraft:name[state=value,...]". */
    String getAsString();

    BlockData clone();

    /** A state of this data not placed in any world; a TileState for blocks with a block entity. */
    BlockState createBlockState();
}
