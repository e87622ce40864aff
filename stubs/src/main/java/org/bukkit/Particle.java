// Part of the stand-in for the Minecraft server.
package org.bukkit;

public enum Particle {
    BLOCK,
    DUST,
    END_ROD,
    FIREWORK,
    HAPPY_VILLAGER,
    LAVA,
    POOF,
    PORTAL,
    REVERSE_PORTAL,
    SMOKE,
    SPLASH,
    TOTEM_OF_UNDYING,
    WAX_ON,
    WITCH;

    public static class DustOptions {

        /**
         * Color and size are dropped in this stub; Bukkit's DustOptions stores them and returns
         * them from getColor and getSize.
         */
        public DustOptions(Color color, float size) {
        }
    }
}
