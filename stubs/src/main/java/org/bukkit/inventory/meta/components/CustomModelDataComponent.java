// Part of the stand-in for the Minecraft server.
package org.bukkit.inventory.meta.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only strings; Bukkit's component also holds floats, flags and colors.
 */
public class CustomModelDataComponent {

    private List<String> strings = new ArrayList<>();

    public CustomModelDataComponent() {
    }

    public CustomModelDataComponent(CustomModelDataComponent other) {
        this.strings = new ArrayList<>(other.strings);
    }

    public List<String> getStrings() {
        return List.copyOf(strings);
    }

    public void setStrings(List<String> strings) {
        this.strings = new ArrayList<>(strings);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomModelDataComponent c && c.strings.equals(strings);
    }

    @Override
    public int hashCode() {
        return strings.hashCode();
    }

    @Override
    public String toString() {
        return "CustomModelData{strings=" + strings + "}";
    }
}
