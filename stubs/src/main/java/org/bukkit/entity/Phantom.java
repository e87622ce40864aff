// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Phantom extends Flying, Enemy {

    void setShouldBurnInDay(boolean burn);

    void setSize(int size);
}
