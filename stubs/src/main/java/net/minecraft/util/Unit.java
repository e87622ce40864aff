// Part of the stand-in for the Minecraft server.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
