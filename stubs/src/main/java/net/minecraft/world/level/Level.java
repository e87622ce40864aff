// Part of the stand-in for the Minecraft server.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

import org.bukkit.HeightMap;
import org.bukkit.World;

/** The server-side view of a world that the dragon code reaches. */
public class Level {

    private final World world;

    public Level(final World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public int getSeaLevel() {
        return world.getSeaLevel();
    }

    /** The position just above the highest block of the heightmap's kind at x, z. */
    public BlockPos getHeightmapPos(final Heightmap.Types type, final BlockPos pos) {
        // Every type but MOTION_BLOCKING_NO_LEAVES reads MOTION_BLOCKING here, so WORLD_SURFACE is
        // not honoured as on the server.
        final HeightMap map = type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                ? HeightMap.MOTION_BLOCKING_NO_LEAVES : HeightMap.MOTION_BLOCKING;
        return new BlockPos(pos.getX(), world.getHighestBlockYAt(pos.getX(), pos.getZ(), map) + 1, pos.getZ());
    }
}
