// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

public interface Wither extends Monster {

    enum Head { CENTER, LEFT, RIGHT }

    LivingEntity getTarget(Head head);

    void setTarget(Head head, LivingEntity target);
}
