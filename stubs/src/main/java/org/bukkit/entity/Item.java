// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    void setPickupDelay(int ticks);

    void setOwner(UUID owner);
}
