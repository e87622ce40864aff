// Part of the stand-in for the Minecraft server.
package org.bukkit.craftbukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Warden;

import standin.Entities;
import standin.StandinWorld;

/** A warden: anger per entity (0 to 150) and a server-side handle with its brain. */
public class CraftWarden extends Entities.Hostile implements Warden {

    private final net.minecraft.world.entity.monster.warden.Warden handle =
            new net.minecraft.world.entity.monster.warden.Warden(this);
    private final Map<UUID, Integer> anger = new HashMap<>();

    public CraftWarden(final StandinWorld world, final Location at) {
        super(EntityType.WARDEN, world, at, 0.9, 2.9, 500, 30);
    }

    public net.minecraft.world.entity.monster.warden.Warden getHandle() {
        return handle;
    }

    @Override
    public void tick() {
        super.tick();
        handle.getBrain().tick();
        // The emerge ends when its memory runs out: the warden stands.
        if (getPose() == org.bukkit.entity.Pose.EMERGING
                && !handle.getBrain().hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.IS_EMERGING)) {
            setPose(org.bukkit.entity.Pose.STANDING);
        }
    }

    @Override
    public int getAnger(final Entity entity) {
        return anger.getOrDefault(entity.getUniqueId(), 0);
    }

    @Override
    public void setAnger(final Entity entity, final int value) {
        // Anger set here never wears off over ticks, unlike the real warden's.
        anger.put(entity.getUniqueId(), Math.max(0, Math.min(150, value)));
    }

    @Override
    public void clearAnger(final Entity entity) {
        anger.remove(entity.getUniqueId());
    }

    /** The living entity it is angriest at, if that one is still in its world. */
    @Override
    public LivingEntity getEntityAngryAt() {
        LivingEntity best = null;
        int most = 0;
        for (final Map.Entry<UUID, Integer> e : anger.entrySet()) {
            if (e.getValue() > most && org.bukkit.Bukkit.getEntity(e.getKey()) instanceof LivingEntity living
                    && living.getWorld() == getWorld()) {
                best = living;
                most = e.getValue();
            }
        }
        return best;
    }
}
