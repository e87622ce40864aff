// Part of the stand-in for the Minecraft server.
package org.bukkit;

public interface Tag<T> {

    Tag<Material> MINEABLE_PICKAXE = m -> m.pickaxe;
    Tag<Material> MINEABLE_SHOVEL = m -> m.shovel;

    boolean isTagged(T item);
}
