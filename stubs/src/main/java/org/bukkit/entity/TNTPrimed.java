// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {

    Entity getSource();

    void setFuseTicks(int ticks);
}
