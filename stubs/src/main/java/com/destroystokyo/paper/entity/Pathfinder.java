// Part of the stand-in for the Minecraft server.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public interface Pathfinder {

    boolean moveTo(Location at, double speed);

    boolean moveTo(LivingEntity target, double speed);
}
