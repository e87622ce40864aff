// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface IronGolem extends Mob {

    void setPlayerCreated(boolean playerCreated);
}
