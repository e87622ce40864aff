// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Pig extends Mob {
}
