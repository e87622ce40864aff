// Part of the stand-in for the Minecraft server.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean load(boolean generate);

    ChunkSnapshot getChunkSnapshot(boolean heightmap, boolean biome, boolean biomeTemp);

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
