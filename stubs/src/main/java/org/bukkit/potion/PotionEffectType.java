// Part of the stand-in for the Minecraft server.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

/**
 * Only two effect types exist here, unlike Bukkit's full set.
 */
public final class PotionEffectType {

    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType DARKNESS = new PotionEffectType("darkness");

    private final NamespacedKey key;

    private PotionEffectType(String name) {
        this.key = NamespacedKey.minecraft(name);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
