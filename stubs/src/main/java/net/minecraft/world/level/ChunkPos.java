// Part of the stand-in for the Minecraft server.
package net.minecraft.world.level;

/**
 * Has no toLong or block-coordinate helpers, unlike Minecraft's ChunkPos.
 */
public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && p.x == x && p.z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
