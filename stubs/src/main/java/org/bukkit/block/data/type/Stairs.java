// Part of the stand-in for the Minecraft server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Waterlogged;

public interface Stairs extends Bisected, Waterlogged {
}
