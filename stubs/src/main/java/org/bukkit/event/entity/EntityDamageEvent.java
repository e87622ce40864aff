// Part of the stand-in for the Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {

    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, ENTITY_EXPLOSION, BLOCK_EXPLOSION, FALL, MAGIC, SONIC_BOOM, CUSTOM
    }

    private final Entity entity;
    private final DamageCause cause;
    private final DamageSource damageSource;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource,
            double damage) {
        this.entity = damagee;
        this.cause = cause;
        this.damageSource = damageSource;
        this.damage = damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    /**
     * In Bukkit this also rescales the other damage modifiers; this stub only overwrites the one
     * stored value that getFinalDamage returns.
     */
    public void setDamage(double damage) {
        this.damage = damage;
    }

    // No armour or effects are modelled, so the final damage is the damage.
    public double getFinalDamage() {
        return damage;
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
