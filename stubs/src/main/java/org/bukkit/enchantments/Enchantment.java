// Part of the stand-in for the Minecraft server.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

/**
 * Holds only a key and a maximum level here, whereas Bukkit's class also gives the start level,
 * the conflicts and the items each enchantment fits.
 */
public final class Enchantment {

    private static final List<Enchantment> ALL = new ArrayList<>();

    public static final Enchantment PROTECTION = add("protection", 4);
    public static final Enchantment FIRE_PROTECTION = add("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = add("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = add("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = add("projectile_protection", 4);
    public static final Enchantment RESPIRATION = add("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = add("aqua_affinity", 1);
    public static final Enchantment THORNS = add("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = add("depth_strider", 3);
    public static final Enchantment FROST_WALKER = add("frost_walker", 2);
    public static final Enchantment BINDING_CURSE = add("binding_curse", 1);
    public static final Enchantment SOUL_SPEED = add("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = add("swift_sneak", 3);
    public static final Enchantment SHARPNESS = add("sharpness", 5);
    public static final Enchantment SMITE = add("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = add("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = add("knockback", 2);
    public static final Enchantment FIRE_ASPECT = add("fire_aspect", 2);
    public static final Enchantment LOOTING = add("looting", 3);
    public static final Enchantment SWEEPING_EDGE = add("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = add("efficiency", 5);
    public static final Enchantment SILK_TOUCH = add("silk_touch", 1);
    public static final Enchantment UNBREAKING = add("unbreaking", 3);
    public static final Enchantment FORTUNE = add("fortune", 3);
    public static final Enchantment POWER = add("power", 5);
    public static final Enchantment PUNCH = add("punch", 2);
    public static final Enchantment FLAME = add("flame", 1);
    public static final Enchantment INFINITY = add("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = add("luck_of_the_sea", 3);
    public static final Enchantment LURE = add("lure", 3);
    public static final Enchantment LOYALTY = add("loyalty", 3);
    public static final Enchantment IMPALING = add("impaling", 5);
    public static final Enchantment RIPTIDE = add("riptide", 3);
    public static final Enchantment CHANNELING = add("channeling", 1);
    public static final Enchantment MULTISHOT = add("multishot", 1);
    public static final Enchantment QUICK_CHARGE = add("quick_charge", 3);
    public static final Enchantment PIERCING = add("piercing", 4);
    public static final Enchantment DENSITY = add("density", 5);
    public static final Enchantment BREACH = add("breach", 4);
    public static final Enchantment WIND_BURST = add("wind_burst", 3);
    public static final Enchantment MENDING = add("mending", 1);
    public static final Enchantment VANISHING_CURSE = add("vanishing_curse", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment add(String name, int maxLevel) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name), maxLevel);
        ALL.add(e);
        return e;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Lists only the constants above, in the order they are declared, while Bukkit reads the
     * registry, which also holds enchantments added by data packs.
     */
    public static Enchantment[] values() {
        return ALL.toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
