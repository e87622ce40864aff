// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Warden extends Monster {

    int getAnger(Entity entity);

    void setAnger(Entity entity, int anger);

    void clearAnger(Entity entity);

    LivingEntity getEntityAngryAt();
}
