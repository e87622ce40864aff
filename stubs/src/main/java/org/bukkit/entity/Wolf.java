// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Wolf extends Tameable, Sittable, Ageable {
}
