// Part of the stand-in for the Minecraft server.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Particle {
    BLOCK(BlockData.class),
    DUST(DustOptions.class),
    END_ROD(Void.class),
    FIREWORK(Void.class),
    HAPPY_VILLAGER(Void.class),
    LAVA(Void.class),
    POOF(Void.class),
    PORTAL(Void.class),
    REVERSE_PORTAL(Void.class),
    SMOKE(Void.class),
    SPLASH(Void.class),
    TOTEM_OF_UNDYING(Void.class),
    WAX_ON(Void.class),
    WITCH(Void.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The class of the data this particle needs, Void when it takes none. */
    public Class<?> getDataType() {
        return dataType;
    }

    public static class DustOptions {

        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
