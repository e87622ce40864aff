// Part of the stand-in for the Minecraft server.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.BlockDataImpl;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One position of a world; reads and writes go to the world's chunks. */
public class StandinBlock implements Block {

    /** Blocks a placed block may take the place of. */
    private static final Set<String> REPLACEABLE = Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA",
            "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "VINE", "SNOW", "FIRE", "SOUL_FIRE",
            "SEAGRASS", "TALL_SEAGRASS", "STRUCTURE_VOID", "LIGHT");

    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandinBlock(final StandinWorld world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Material getType() { return world.getData(x, y, z).getMaterial(); }
    @Override public void setType(final Material type) { setType(type, true); }
    @Override public void setType(final Material type, final boolean physics) { setBlockData(type.createBlockData(), physics); }
    @Override public BlockData getBlockData() { return world.getData(x, y, z).clone(); }
    @Override public void setBlockData(final BlockData data) { setBlockData(data, true); }

    /** Writes the block; the stand-in has no block updates, so physics changes nothing. */
    @Override
    public void setBlockData(final BlockData data, final boolean physics) {
        world.setData(x, y, z, data.clone());
    }

    @Override
    public Block getRelative(final int dx, final int dy, final int dz) {
        return new StandinBlock(world, x + dx, y + dy, z + dz);
    }

    @Override
    public Block getRelative(final BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public BlockState getState() {
        return state(this, getBlockData());
    }

    /** The state of the data at the block (null for none); a tile state when the material has a block entity. */
    public static BlockState state(final Block block, final BlockData data) {
        return ((BlockDataImpl) data).isTile() ? new Tile(block, data) : new State(block, data);
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    /**
     * Judged by material alone, so an open door still blocks here; the server checks the block's
     * collision shape.
     */
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isReplaceable() { return REPLACEABLE.contains(getType().name()); }
    @Override public boolean isEmpty() { return getType().isAir(); }

    /** Breaks the block as a tool would, dropping what it drops; air and unbreakable blocks stay. */
    @Override
    public boolean breakNaturally(final ItemStack tool, final boolean triggerEffect, final boolean dropExperience) {
        final Material m = getType();
        if (m.isAir() || isLiquid() || m.getHardness() < 0) return false;
        final Collection<ItemStack> drops = getDrops(tool);
        setType(Material.AIR);
        for (final ItemStack drop : drops) world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), drop);
        return true;
    }

    /** The block's own item, when the block has one and the tool may harvest it. */
    @Override
    public Collection<ItemStack> getDrops(final ItemStack tool) {
        final Material m = getType();
        if (!m.isItem() || m.isAir() || !harvests(m, tool)) return List.of();
        // No loot tables: stone drops stone and ores drop themselves, where the server's drops
        // come from the block's loot table.
        return List.of(new ItemStack(m, 1));
    }

    /** Stone-like blocks (pickaxe blocks harder than 1) drop only for a pickaxe. */
    private static boolean harvests(final Material m, final ItemStack tool) {
        if (!Tag.MINEABLE_PICKAXE.isTagged(m) || m.getHardness() < 1) return true;
        // Any pickaxe will do, so a wooden one harvests iron ore here, while the server demands
        // the right tier.
        return tool != null && tool.getType().name().endsWith("_PICKAXE");
    }

    /**
     * The share of the block broken per tick: the tool's speed on its own kind of block (plus
     * efficiency level squared plus one), times
     * the player's break speed attribute, over the hardness, and 30 for a tool that harvests or
     * 100 for one that does not.
     */
    @Override
    public float getBreakSpeed(final Player player) {
        final Material m = getType();
        if (m.getHardness() < 0) return 0;
        if (m.getHardness() == 0) return 1;
        final ItemStack tool = player.getInventory().getItemInMainHand();
        double speed = 1;
        // Only pickaxes and shovels speed mining here; the server also counts axes, hoes and
        // swords, and applies haste, mining fatigue, water and being off the ground.
        if (tool != null && (tool.getType().name().endsWith("_PICKAXE") && Tag.MINEABLE_PICKAXE.isTagged(m)
                || tool.getType().name().endsWith("_SHOVEL") && Tag.MINEABLE_SHOVEL.isTagged(m))) {
            speed = toolSpeed(tool.getType());
            final int efficiency = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if (efficiency > 0) speed += efficiency * efficiency + 1;
        }
        speed *= player.getAttribute(Attribute.BLOCK_BREAK_SPEED).getValue();
        return (float) (speed / m.getHardness() / (harvests(m, tool) ? 30 : 100));
    }

    private static double toolSpeed(final Material tool) {
        final String n = tool.name();
        return n.startsWith("WOODEN") ? 2 : n.startsWith("STONE") ? 4 : n.startsWith("IRON") ? 6
                : n.startsWith("DIAMOND") ? 8 : n.startsWith("NETHERITE") ? 9 : n.startsWith("GOLDEN") ? 12 : 1;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }

    /** A copy of a block's data at the time it was read. */
    static class State implements BlockState {
        private final Block block;
        private final BlockData data;

        State(final Block block, final BlockData data) {
            this.block = block;
            this.data = data;
        }

        @Override public Block getBlock() { return block; }
        @Override public Material getType() { return data.getMaterial(); }
        @Override public BlockData getBlockData() { return data.clone(); }
    }

    static final class Tile extends State implements TileState {
        Tile(final Block block, final BlockData data) {
            super(block, data);
        }
    }
}
