// Part of the stand-in for the Minecraft server.
package org.bukkit.attribute;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {

    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {
        this.key = Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
        // A null slot group becomes ANY here, where Bukkit's constructor rejects it, and a null
        // key or operation throws NullPointerException rather than Bukkit's
        // IllegalArgumentException.
        this.slotGroup = slotGroup == null ? EquipmentSlotGroup.ANY : slotGroup;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slotGroup;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.key.equals(key) && m.amount == amount
            && m.operation == operation && m.slotGroup == slotGroup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slotGroup);
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + key + " " + operation + " " + amount + " " + slotGroup + "}";
    }
}
