// Part of the stand-in for the Minecraft server.
package org.bukkit.block.data;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.block.data.type.TurtleEgg;

import standin.StandinBlock;

/**
 * The block data of every material. It holds every state; the kind classes below only say which
 * of them a material has. Equal when of the same kind, material and states.
 */
public class BlockDataImpl implements BlockData {

    private final Material material;
    private final boolean tile;
    private boolean waterlogged;
    private Bisected.Half half = Bisected.Half.BOTTOM;
    private boolean persistent;
    private int eggs = 1;

    BlockDataImpl(Material material, boolean tile) {
        this.material = material;
        this.tile = tile;
    }

    /**
     * Kind: w waterlogged, l leaves, e turtle egg, d bisected, r stairs, x trapdoor, anything else
     * plain. Tile: the block has a block entity. States: "[name=value,...]" or null.
     */
    public static BlockData create(Material material, char kind, boolean tile, String states) {
        BlockDataImpl data = switch (kind) {
            case 'w' -> new WaterloggedData(material, tile);
            case 'l' -> new LeavesData(material, tile);
            case 'e' -> new TurtleEggData(material, tile);
            case 'd' -> new BisectedData(material, tile);
            case 'r' -> new StairsData(material, tile);
            case 'x' -> new TrapDoorData(material, tile);
            default -> new BlockDataImpl(material, tile);
        };
        if (states != null) data.apply(states);
        return data;
    }

    private void apply(String states) {
        int open = states.indexOf('[');
        if (open < 0) return;
        if (!states.endsWith("]")) throw new IllegalArgumentException("Bad block states: " + states);
        String body = states.substring(open + 1, states.length() - 1).trim();
        if (body.isEmpty()) return;
        // Only the four states handled below are known here, so a state the server does have for
        // the material, such as facing on stairs, throws in this stub instead of being accepted.
        for (String pair : body.split(",")) {
            String[] kv = pair.split("=", 2);
            String name = kv[0].trim();
            String value = kv.length > 1 ? kv[1].trim() : "";
            if (name.equals("waterlogged") && this instanceof Waterlogged) {
                waterlogged = parseBoolean(value);
            } else if (name.equals("half") && this instanceof Bisected) {
                // This stub takes both spellings for every bisected kind; the server takes only
                // top and bottom for stairs and trapdoors, and only upper and lower for door-like
                // blocks.
                half = switch (value) {
                    case "top", "upper" -> Bisected.Half.TOP;
                    case "bottom", "lower" -> Bisected.Half.BOTTOM;
                    default -> throw new IllegalArgumentException("Bad half: " + value);
                };
            } else if (name.equals("persistent") && this instanceof Leaves) {
                persistent = parseBoolean(value);
            } else if (name.equals("eggs") && this instanceof TurtleEgg) {
                setEggs(Integer.parseInt(value));
            } else {
                throw new IllegalArgumentException(material + " has no state " + name);
            }
        }
    }

    private static boolean parseBoolean(String value) {
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Bad boolean: " + value);
        return value.equals("true");
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        // Only the states this stub models are written, so the string lacks others the server
        // lists for the same block, such as facing and shape on stairs.
        StringBuilder s = new StringBuilder();
        if (this instanceof TurtleEgg) s.append(",eggs=").append(eggs);
        if (this instanceof Bisected) {
            boolean doorLike = !(this instanceof Stairs) && !(this instanceof TrapDoor);
            String h = half == Bisected.Half.TOP ? (doorLike ? "upper" : "top") : (doorLike ? "lower" : "bottom");
            s.append(",half=").append(h);
        }
        if (this instanceof Leaves) s.append(",persistent=").append(persistent);
        if (this instanceof Waterlogged) s.append(",waterlogged=").append(waterlogged);
        String key = material.getKey().toString();
        return s.isEmpty() ? key : key + "[" + s.substring(1) + "]";
    }

    @Override
    public BlockDataImpl clone() {
        try {
            return (BlockDataImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** A state of no placed block; a tile state when the material has a block entity. */
    @Override
    public BlockState createBlockState() {
        return StandinBlock.state(null, clone());
    }

    /** Whether the material has a block entity. */
    public boolean isTile() {
        return tile;
    }

    // The state accessors; each kind class exposes those of its interfaces.

    public boolean isWaterlogged() {
        return waterlogged;
    }

    public void setWaterlogged(boolean waterlogged) {
        this.waterlogged = waterlogged;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public int getEggs() {
        return eggs;
    }

    public void setEggs(int eggs) {
        if (eggs < getMinimumEggs() || eggs > getMaximumEggs()) {
            throw new IllegalArgumentException("Eggs must be between 1 and 4: " + eggs);
        }
        this.eggs = eggs;
    }

    public int getMinimumEggs() {
        return 1;
    }

    public int getMaximumEggs() {
        return 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockDataImpl d && d.getClass() == getClass() && d.material == material
            && d.waterlogged == waterlogged && d.half == half && d.persistent == persistent && d.eggs == eggs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), material, waterlogged, half, persistent, eggs);
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    static final class WaterloggedData extends BlockDataImpl implements Waterlogged {
        WaterloggedData(Material material, boolean tile) {
            super(material, tile);
        }
    }

    static final class LeavesData extends BlockDataImpl implements Leaves {
        LeavesData(Material material, boolean tile) {
            super(material, tile);
        }
    }

    static final class TurtleEggData extends BlockDataImpl implements TurtleEgg {
        TurtleEggData(Material material, boolean tile) {
            super(material, tile);
        }
    }

    static final class BisectedData extends BlockDataImpl implements Bisected {
        BisectedData(Material material, boolean tile) {
            super(material, tile);
        }
    }

    static final class StairsData extends BlockDataImpl implements Stairs {
        StairsData(Material material, boolean tile) {
            super(material, tile);
        }
    }

    static final class TrapDoorData extends BlockDataImpl implements TrapDoor {
        TrapDoorData(Material material, boolean tile) {
            super(material, tile);
        }
    }
}
