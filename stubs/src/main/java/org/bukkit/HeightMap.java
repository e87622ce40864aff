// Part of the stand-in for the Minecraft server.
package org.bukkit;

public enum HeightMap {
    /**
     * Only two of Bukkit's heightmaps.
     */
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
}
