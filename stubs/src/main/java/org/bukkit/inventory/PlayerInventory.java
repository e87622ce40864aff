// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory;

import org.bukkit.Material;

/** Slots 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class PlayerInventory extends Inventory {

    /**
     * Never changed in this stub, so the main hand is always slot 0; in Bukkit it follows the
     * player's selected hotbar slot.
     */
    private int held;

    public PlayerInventory() {
        super(41);
    }

    @Override
    int storageSize() {
        return 36;
    }

    private static int slotOf(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    private ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    /** Never null: air when the slot is empty. */
    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(getItem(slotOf(slot, held)));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot, held), item);
    }

    public ItemStack getItemInMainHand() {
        return orAir(getItem(held));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    /** Null empties all four armour slots. */
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(36 + i, items == null || i >= items.length ? null : items[i]);
    }
}
