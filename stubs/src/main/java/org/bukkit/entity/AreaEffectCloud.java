// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {

    ProjectileSource getSource();
}
