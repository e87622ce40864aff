// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {

    private final ItemStack[] items;

    public Inventory(int size) {
        this.items = new ItemStack[size];
    }

    /** The stack in the slot (changes to it change the slot), or null when empty. */
    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Stores a copy; null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Slots 0 to n - 1 that addItem fills. */
    int storageSize() {
        return items.length;
    }

    /**
     * Tops up similar stacks, then fills empty slots, up to the max stack size. Returns what did
     * not fit, by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> rest = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (item.getType().isAir() || item.getAmount() <= 0) continue;
            int max = Math.min(64, item.getMaxStackSize());
            int left = item.getAmount();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack s = items[slot];
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int put = Math.min(left, max - s.getAmount());
                s.setAmount(s.getAmount() + put);
                left -= put;
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (items[slot] != null) continue;
                ItemStack s = item.clone();
                s.setAmount(Math.min(left, max));
                items[slot] = s;
                left -= s.getAmount();
            }
            if (left > 0) {
                ItemStack r = item.clone();
                r.setAmount(left);
                rest.put(i, r);
            }
        }
        return rest;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }
}
