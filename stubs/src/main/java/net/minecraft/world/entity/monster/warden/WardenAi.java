// Part of the stand-in for the Minecraft server.
package net.minecraft.world.entity.monster.warden;

public class WardenAi {
    public static final int EMERGE_DURATION = 134;
}
