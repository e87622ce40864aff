// Part of the stand-in for the Minecraft server.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean physics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean physics);

    Block getRelative(int dx, int dy, int dz);

    Block getRelative(BlockFace face);

    BlockState getState();

    boolean isLiquid();

    boolean isPassable();

    boolean isReplaceable();

    boolean isEmpty();

    boolean breakNaturally(ItemStack tool, boolean triggerEffect, boolean dropExperience);

    Collection<ItemStack> getDrops(ItemStack tool);

    float getBreakSpeed(Player player);
}
