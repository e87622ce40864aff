// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.Set;

/**
 * Has no static getByName lookup by group name, which Bukkit's class has.
 */
public final class EquipmentSlotGroup {

    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", EnumSet.allOf(EquipmentSlot.class));
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", EnumSet.of(EquipmentSlot.HAND));
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand", EnumSet.of(EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand",
        EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet", EnumSet.of(EquipmentSlot.FEET));
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs", EnumSet.of(EquipmentSlot.LEGS));
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest", EnumSet.of(EquipmentSlot.CHEST));
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", EnumSet.of(EquipmentSlot.HEAD));
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor",
        EnumSet.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD));

    private final String name;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, Set<EquipmentSlot> slots) {
        this.name = name;
        this.slots = slots;
    }

    /** True when an item in this slot gives modifiers of this group. */
    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    @Override
    public String toString() {
        return name;
    }
}
