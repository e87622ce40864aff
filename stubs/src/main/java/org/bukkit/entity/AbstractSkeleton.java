// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface AbstractSkeleton extends Monster {

    void setShouldBurnInDay(boolean burn);
}
