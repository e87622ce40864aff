// Part of the stand-in for the Minecraft server.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.List;

public class AttributeInstance {

    private final Attribute attribute;
    private double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    /** Refuses a second modifier with the same key. */
    public void addModifier(AttributeModifier modifier) {
        for (AttributeModifier m : modifiers) {
            if (m.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Modifier is already applied on this attribute! " + modifier);
            }
        }
        modifiers.add(modifier);
    }

    /** Removes the modifier with the same key. */
    public void removeModifier(AttributeModifier modifier) {
        modifiers.removeIf(m -> m.getKey().equals(modifier.getKey()));
    }

    /**
     * Base plus every ADD_NUMBER, then that sum times (1 + every ADD_SCALAR), then times
     * (1 + amount) for each MULTIPLY_SCALAR_1, kept within the attribute's range.
     */
    public double getValue() {
        double sum = base;
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) sum += m.getAmount();
        }
        double value = sum;
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) value += sum * m.getAmount();
        }
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1 + m.getAmount();
        }
        return Math.max(attribute.min, Math.min(attribute.max, value));
    }
}
