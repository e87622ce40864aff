// Part of the stand-in for the Minecraft server.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;

public interface Registry<T> {

    Registry<Enchantment> ENCHANTMENT = key -> {
        for (Enchantment e : Enchantment.values()) if (e.getKey().equals(key)) return e;
        return null;
    };

    Registry<EntityType> ENTITY_TYPE = key -> {
        for (EntityType t : EntityType.values()) if (key.equals(t.getKey())) return t;
        return null;
    };

    /** The entry with this key, or null. */
    T get(NamespacedKey key);
}
