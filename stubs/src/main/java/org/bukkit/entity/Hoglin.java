// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Hoglin extends Ageable, Enemy {

    void setImmuneToZombification(boolean immune);
}
