// Part of the stand-in for the Minecraft server.
package org.bukkit.damage;

import org.bukkit.NamespacedKey;

/**
 * Built freely here, whereas Bukkit's DamageType is an interface backed by a registry.
 */
public final class DamageType {
    public static final DamageType GENERIC = new DamageType(NamespacedKey.minecraft("generic"));
    public static final DamageType MOB_ATTACK = new DamageType(NamespacedKey.minecraft("mob_attack"));
    public static final DamageType PLAYER_ATTACK = new DamageType(NamespacedKey.minecraft("player_attack"));
    public static final DamageType ARROW = new DamageType(NamespacedKey.minecraft("arrow"));
    public static final DamageType EXPLOSION = new DamageType(NamespacedKey.minecraft("explosion"));
    public static final DamageType MAGIC = new DamageType(NamespacedKey.minecraft("magic"));
    public static final DamageType SONIC_BOOM = new DamageType(NamespacedKey.minecraft("sonic_boom"));

    private final NamespacedKey key;

    public DamageType(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
