// Part of the stand-in for the Minecraft server.
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/** A 16x16 column of blocks; a section (16 high) is stored only once a block in it was written. */
public class StandinChunk implements Chunk {

    private final StandinWorld world;
    private final int x;
    private final int z;
    private final BlockData[][] sections;
    private final Set<Plugin> tickets = new HashSet<>();

    StandinChunk(final StandinWorld world, final int x, final int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.sections = new BlockData[(world.getMaxHeight() - world.getMinHeight()) >> 4][];
    }

    BlockData get(final int bx, final int y, final int bz) {
        final BlockData[] section = sections[(y - world.getMinHeight()) >> 4];
        return section == null ? world.terrain(y) : section[((y & 15) << 8) | (bz << 4) | bx];
    }

    void set(final int bx, final int y, final int bz, final BlockData data) {
        final int index = (y - world.getMinHeight()) >> 4;
        if (sections[index] == null) {
            final BlockData[] section = new BlockData[4096];
            final int base = world.getMinHeight() + (index << 4);
            for (int i = 0; i < 4096; i++) section[i] = world.terrain(base + (i >> 8));
            sections[index] = section;
        }
        sections[index][((y & 15) << 8) | (bz << 4) | bx] = data;
    }

    /** Adds "x y z data" for every block that differs from the terrain. */
    void changes(final List<String> out) {
        for (int index = 0; index < sections.length; index++) {
            if (sections[index] == null) continue;
            final int base = world.getMinHeight() + (index << 4);
            for (int i = 0; i < 4096; i++) {
                final int y = base + (i >> 8);
                final BlockData d = sections[index][i];
                if (!d.equals(world.terrain(y))) {
                    out.add(((x << 4) + (i & 15)) + " " + y + " " + ((z << 4) + ((i >> 4) & 15)) + " " + d.getAsString());
                }
            }
        }
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    @Override
    public boolean load(final boolean generate) {
        // The generate flag is ignored and true is always returned; in Bukkit, load(false) returns
        // false for a chunk that was never generated.
        world.getChunkAt(x, z);
        return true;
    }

    /** A copy of the chunk's blocks as they are now. */
    @Override
    public ChunkSnapshot getChunkSnapshot(final boolean heightmap, final boolean biome, final boolean biomeTemp) {
        final BlockData[][] copy = new BlockData[sections.length][];
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null) copy[i] = sections[i].clone();
        }
        return new ChunkSnapshot() {
            @Override public int getX() { return x; }
            @Override public int getZ() { return z; }

            @Override
            public Material getBlockType(final int bx, final int y, final int bz) {
                return getBlockData(bx, y, bz).getMaterial();
            }

            @Override
            public BlockData getBlockData(final int bx, final int y, final int bz) {
                final BlockData[] section = copy[(y - world.getMinHeight()) >> 4];
                return (section == null ? world.terrain(y) : section[((y & 15) << 8) | (bz << 4) | bx]).clone();
            }

            private final Boolean[] empty = new Boolean[copy.length];

            /** A section is empty when all its blocks are air; the index counts from the world's floor. */
            @Override
            public boolean isSectionEmpty(final int index) {
                if (empty[index] == null) {
                    final BlockData[] section = copy[index];
                    final int base = world.getMinHeight() + (index << 4);
                    boolean air = true;
                    // an untouched section is the terrain: one block per level tells
                    for (int i = 0; i < 4096 && air; i += section == null ? 256 : 1) {
                        final BlockData d = section == null ? world.terrain(base + (i >> 8)) : section[i];
                        air = d.getMaterial().isAir();
                    }
                    empty[index] = air;
                }
                return empty[index];
            }
        };
    }

    /**
     * Tickets only go into this set: adding one does not load the chunk, unlike Bukkit, which
     * loads a chunk when a plug-in ticket is added.
     */
    @Override public boolean addPluginChunkTicket(final Plugin plugin) { return tickets.add(plugin); }
    @Override public boolean removePluginChunkTicket(final Plugin plugin) { return tickets.remove(plugin); }

    public Set<Plugin> getPluginChunkTickets() {
        return Set.copyOf(tickets);
    }
}
