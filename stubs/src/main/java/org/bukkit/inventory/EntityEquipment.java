// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory;

import org.bukkit.Material;

/** What a mob holds, with the chance that it drops on death. */
public class EntityEquipment {

    private ItemStack mainHand;
    private float mainHandDropChance = 0.085f;

    public ItemStack getItemInMainHand() {
        return mainHand == null ? new ItemStack(Material.AIR, 0) : mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item == null || item.getType().isAir() ? null : item.clone();
    }

    public float getItemInMainHandDropChance() {
        return mainHandDropChance;
    }

    public void setItemInMainHandDropChance(float chance) {
        mainHandDropChance = chance;
    }
}
