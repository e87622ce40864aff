// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private static final ItemMeta EMPTY = new ItemMeta();

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta; changes count once it is given back with setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        // Gives a plain ItemMeta when none was set, where Bukkit gives a material-specific subtype
        // such as Damageable for tools.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(EMPTY);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        if (meta == null) meta = new ItemMeta();
        meta.addEnchant(enchantment, level, true);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Durability used up, kept in the meta. */
    public int getDamage() {
        return meta == null ? 0 : meta.getDamage();
    }

    public void setDamage(int damage) {
        if (meta == null) meta = new ItemMeta();
        meta.setDamage(damage);
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && (meta == null ? EMPTY : meta).equals(other.meta == null ? EMPTY : other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta == null ? EMPTY : meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
