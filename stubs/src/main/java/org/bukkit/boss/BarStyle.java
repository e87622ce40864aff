// Part of the stand-in for the Minecraft server.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
