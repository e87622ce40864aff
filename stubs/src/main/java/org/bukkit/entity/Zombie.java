// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {

    void setShouldBurnInDay(boolean burn);
}
