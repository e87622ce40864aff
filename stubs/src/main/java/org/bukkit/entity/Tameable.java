// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Tameable extends Mob {

    void setTamed(boolean tamed);

    void setOwner(Player owner);
}
