// Part of the stand-in for the Minecraft server.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.util.Unit;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Unit> DIG_COOLDOWN = new MemoryModuleType<>("dig_cooldown");
    public static final MemoryModuleType<Unit> IS_EMERGING = new MemoryModuleType<>("is_emerging");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives the bare name, unlike the server's namespaced registry key.
        return name;
    }
}
