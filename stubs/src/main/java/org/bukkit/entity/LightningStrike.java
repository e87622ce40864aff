// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
