// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory;

import org.bukkit.Material;

/** What a mob holds. */
public class EntityEquipment {

    private ItemStack mainHand;

    public ItemStack getItemInMainHand() {
        // Returns the held stack itself, so changes to it change the mob's item; Bukkit gives a
        // copy.
        return mainHand == null ? new ItemStack(Material.AIR, 0) : mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item == null || item.getType().isAir() ? null : item.clone();
    }

    public void setItemInMainHandDropChance(float chance) {
    }
}
