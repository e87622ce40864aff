// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class with a public constructor here, whereas ItemMeta in Bukkit is an interface
 * whose instances come from the item factory.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private PersistentDataContainer data = new PersistentDataContainer();
    private Map<Attribute, List<AttributeModifier>> modifiers = new EnumMap<>(Attribute.class);
    private CustomModelDataComponent customModelData = new CustomModelDataComponent();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    /**
     * Damage sits on every meta here; Bukkit keeps it only on the Damageable subtype.
     */
    private int damage;

    public ItemMeta() {
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Refuses a second modifier with the same key on the same attribute. */
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        List<AttributeModifier> list = modifiers.computeIfAbsent(attribute, a -> new ArrayList<>());
        for (AttributeModifier m : list) {
            if (m.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! "
                    + modifier);
            }
        }
        list.add(modifier);
        return true;
    }

    /**
     * An empty list here when there are none, while Bukkit returns null when the meta holds no
     * modifiers at all.
     */
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        return List.copyOf(modifiers.getOrDefault(attribute, List.of()));
    }

    /** A copy; changes count once it is given back with setCustomModelDataComponent. */
    public CustomModelDataComponent getCustomModelDataComponent() {
        return new CustomModelDataComponent(customModelData);
    }

    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        customModelData = component == null ? new CustomModelDataComponent() : new CustomModelDataComponent(component);
    }

    /** Above the enchantment's max level only when ignoreLevelRestriction is true. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    /** Durability used up; the item breaks when it reaches the material's max durability. */
    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = new PersistentDataContainer();
            data.copyTo(copy.data, true);
            copy.modifiers = new EnumMap<>(Attribute.class);
            modifiers.forEach((a, l) -> copy.modifiers.put(a, new ArrayList<>(l)));
            copy.customModelData = new CustomModelDataComponent(customModelData);
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && m.data.equals(data)
            && m.modifiers.equals(modifiers) && m.customModelData.equals(customModelData)
            && m.enchants.equals(enchants) && m.damage == damage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, data, modifiers, customModelData, enchants, damage);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", data=" + data + ", modifiers=" + modifiers + ", " + customModelData
            + ", enchants=" + enchants + ", damage=" + damage + "}";
    }
}
