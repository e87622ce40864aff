// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {

    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    void setDamage(double damage);

    void setPickupStatus(PickupStatus status);
}
