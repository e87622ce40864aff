// Part of the stand-in for the Minecraft server.
package org.bukkit.block;

public interface TileState extends BlockState {
}
