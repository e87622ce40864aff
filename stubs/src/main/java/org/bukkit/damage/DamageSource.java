// Part of the stand-in for the Minecraft server.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/**
 * A plain class here, whereas Bukkit's DamageSource is an interface built with builder().
 */
public final class DamageSource {
    private final DamageType damageType;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(DamageType damageType, Entity causingEntity, Entity directEntity) {
        this.damageType = damageType;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    public DamageType getDamageType() {
        return damageType;
    }

    public Entity getCausingEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }
}
