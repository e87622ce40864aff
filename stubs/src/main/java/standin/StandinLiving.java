// Part of the stand-in for the Minecraft server.
package standin;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/** A living entity: health and attributes, potion effects, held items, air. */
public class StandinLiving extends StandinEntity implements LivingEntity {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private double health;
    private boolean leashed;

    public StandinLiving(final EntityType type, final StandinWorld world, final Location at,
            final double width, final double height, final double maxHealth) {
        super(type, world, at, width, height);
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH, maxHealth));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeInstance(Attribute.MOVEMENT_SPEED, 0.25));
        health = maxHealth;
    }

    /** Gives this entity an attribute it does not have by default. */
    protected void addAttribute(final Attribute attribute, final double base) {
        attributes.put(attribute, new AttributeInstance(attribute, base));
    }

    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(e -> !e.isInfinite() && e.getDuration() <= 1);
        effects.replaceAll((type, e) -> e.isInfinite() ? e : e.withDuration(e.getDuration() - 1));
    }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(final double health) {
        if (health < 0 || health > getAttribute(Attribute.MAX_HEALTH).getValue()) {
            throw new IllegalArgumentException("health " + health + " out of range");
        }
        this.health = health;
        if (health <= 0 && !isDead()) die();
    }

    @Override public AttributeInstance getAttribute(final Attribute attribute) { return attributes.get(attribute); }

    @Override
    public void damage(final double amount) {
        hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM,
                new DamageSource(DamageType.GENERIC, null, null), amount));
    }

    @Override
    public void damage(final double amount, final Entity source) {
        hurt(new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                new DamageSource(DamageType.MOB_ATTACK, source, source),
                amount));
    }

    /** Fires the damage event and, unless it is cancelled, takes its final damage off the health. */
    public void hurt(final EntityDamageEvent event) {
        if (isDead()) return;
        server().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) die();
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getBoundingBox().getHeight() * 0.85, 0);
    }

    @Override
    public boolean addPotionEffect(final PotionEffect effect) {
        // The new effect replaces any effect of the same type outright and no event is fired; the
        // game merges it with the active effect instead.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public void removePotionEffect(final PotionEffectType type) { effects.remove(type); }
    @Override public PotionEffect getPotionEffect(final PotionEffectType type) { return effects.get(type); }
    @Override public boolean hasPotionEffect(final PotionEffectType type) { return effects.containsKey(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
    /**
     * AI is not modelled, so this call does nothing.
     */
    @Override public void setAI(final boolean ai) { }

    @Override public boolean isLeashed() { return leashed; }

    public void setLeashed(final boolean leashed) {
        this.leashed = leashed;
    }

    @Override public EntityEquipment getEquipment() { return equipment; }
    /**
     * Always 300, and setRemainingAir below drops its value; Bukkit keeps both values per entity.
     */
    @Override public int getMaximumAir() { return 300; }
    @Override public void setRemainingAir(final int air) { }

    @Override
    public RayTraceResult rayTraceBlocks(final double maxDistance) {
        final Location eye = getEyeLocation();
        return world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, true);
    }
}
