// Part of the stand-in for the Minecraft server.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;

import org.bukkit.Location;

/** The dragon's server side: its fight origin, podium and the 24 nodes of its flight path. */
public class EnderDragon {

    private final org.bukkit.entity.EnderDragon bukkit;
    private final Level level;
    private final Node[] nodes = new Node[24];
    private BlockPos fightOrigin = new BlockPos(0, 0, 0);
    private BlockPos podium;

    public EnderDragon(final org.bukkit.entity.EnderDragon bukkit, final Level level) {
        this.bukkit = bukkit;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public BlockPos getFightOrigin() {
        return fightOrigin;
    }

    public void setFightOrigin(final BlockPos origin) {
        fightOrigin = origin;
    }

    public BlockPos getPodium() {
        return podium;
    }

    public void setPodium(final BlockPos podium) {
        this.podium = podium;
    }

    /** A copy of the flight path nodes. */
    public Node[] getNodes() {
        return nodes.clone();
    }

    /**
     * Builds the nodes when there are none yet (12 at radius 60, 8 at 40 and 4 at 20 around the
     * fight origin, above the terrain) and returns the index of the node nearest the dragon.
     */
    public int findClosestNode() {
        if (nodes[0] == null) {
            for (int i = 0; i < 24; i++) {
                final int ring = i < 12 ? 0 : i < 20 ? 1 : 2;
                final int count = ring == 0 ? 12 : ring == 1 ? 8 : 4;
                final int first = ring == 0 ? 0 : ring == 1 ? 12 : 20;
                final double angle = 2 * Math.PI * (i - first) / count;
                final int radius = 60 - 20 * ring;
                final int x = fightOrigin.getX() + (int) Math.floor(radius * Math.cos(angle));
                final int z = fightOrigin.getZ() + (int) Math.floor(radius * Math.sin(angle));
                final int ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(x, 0, z)).getY();
                nodes[i] = new Node(x, Math.max(level.getSeaLevel() + 10, ground + (ring == 0 ? 5 : 15)), z);
            }
        }
        final Location at = bukkit.getLocation();
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        // Searches all 24 nodes from the exact position, unlike the server, which floors the
        // position and skips the outer 12 when no end crystals are alive.
        for (int i = 0; i < 24; i++) {
            final double dx = nodes[i].x - at.getX();
            final double dy = nodes[i].y - at.getY();
            final double dz = nodes[i].z - at.getZ();
            final double d = dx * dx + dy * dy + dz * dz;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }
}
