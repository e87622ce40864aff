// Part of the stand-in for the Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends Event implements Cancellable {

    public enum Cause { WARDEN, PLUGIN, COMMAND, UNKNOWN }

    private final LivingEntity entity;
    private final PotionEffectType modifiedType;
    private final Cause cause;
    private boolean cancelled;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffectType modifiedType, Cause cause) {
        this.entity = entity;
        this.modifiedType = modifiedType;
        this.cause = cause;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public PotionEffectType getModifiedType() {
        return modifiedType;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
