// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.projectiles.ProjectileSource;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity, ProjectileSource {

    double getHealth();

    void setHealth(double health);

    AttributeInstance getAttribute(Attribute attribute);

    void damage(double amount);

    void damage(double amount, Entity source);

    Location getEyeLocation();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    void setAI(boolean ai);

    boolean isLeashed();

    EntityEquipment getEquipment();

    int getMaximumAir();

    void setRemainingAir(int air);

    RayTraceResult rayTraceBlocks(double maxDistance);
}
