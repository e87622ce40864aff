// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Slime extends Mob, Enemy {

    void setSize(int size);
}
