// Part of the stand-in for the Minecraft server.
package org.bukkit.potion;

import java.util.Objects;

/**
 * Lacks the getAmplifier, isAmbient and hasIcon getters that Bukkit's class has.
 */
public class PotionEffect {

    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        // A null type throws NullPointerException here; Bukkit throws IllegalArgumentException.
        this.type = Objects.requireNonNull(type, "type");
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() {
        return type;
    }

    /** Ticks left, or INFINITE_DURATION. */
    public int getDuration() {
        return duration;
    }

    public boolean hasParticles() {
        return particles;
    }

    /** The same effect with another duration. */
    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon);
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier
            && e.ambient == ambient && e.particles == particles && e.icon == icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
