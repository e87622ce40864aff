// Part of the stand-in for the Minecraft server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface TurtleEgg extends BlockData {

    int getEggs();

    void setEggs(int eggs);

    int getMinimumEggs();

    int getMaximumEggs();
}
