// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {

    LivingEntity getTarget();

    void setTarget(LivingEntity target);

    Pathfinder getPathfinder();
}
