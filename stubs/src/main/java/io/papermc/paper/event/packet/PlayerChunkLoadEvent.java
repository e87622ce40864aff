// Part of the stand-in for the Minecraft server.
package io.papermc.paper.event.packet;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Extends Event directly, where Paper's extends ChunkEvent.
 */
public class PlayerChunkLoadEvent extends Event {
    private final Chunk chunk;
    private final Player player;

    public PlayerChunkLoadEvent(Chunk chunk, Player player) {
        this.chunk = chunk;
        this.player = player;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }

    public Player getPlayer() {
        return player;
    }
}
