// Part of the stand-in for the Minecraft server.
package net.minecraft.world.entity;

public enum Pose {
    /**
     * Only five of the server's poses.
     */
    STANDING, EMERGING, DIGGING, ROARING, SNIFFING
}
