// Part of the stand-in for the Minecraft server.
package net.minecraft.world.entity.ai;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain {
    /** The ticks a stored value has left; -1 means it never expires. */
    private static final class Memory {
        long ticksLeft;

        Memory(long ticksLeft) {
            this.ticksLeft = ticksLeft;
        }
    }

    private final Map<MemoryModuleType<?>, Memory> memories = new LinkedHashMap<>();

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
        if (value == null) {
            memories.remove(type);
        } else {
            // Keeps only the expiry and drops the value, unlike the server's brain, which also
            // stores the value.
            memories.put(type, new Memory(ticks));
        }
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    /** Ticks left before the memory expires: 0 when it is absent, -1 when it never expires. */
    public long getTimeUntilExpiry(MemoryModuleType<?> type) {
        Memory m = memories.get(type);
        return m == null ? 0 : m.ticksLeft;
    }

    /** One server tick: counts every expiry down and erases the memories that ran out. */
    public void tick() {
        Iterator<Memory> it = memories.values().iterator();
        while (it.hasNext()) {
            Memory m = it.next();
            if (m.ticksLeft < 0) continue;
            m.ticksLeft--;
            if (m.ticksLeft <= 0) it.remove();
        }
    }
}
