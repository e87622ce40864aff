// Part of the stand-in for the Minecraft server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/** Tells a client to drop the chunk at pos. */
public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<Object> {
}
