// Part of the stand-in for the Minecraft server.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EnderDragonChangePhaseEvent;

import standin.Entities;
import standin.StandinWorld;

/** An ender dragon: its phase, changed through the phase event, and its server-side handle. */
public class CraftEnderDragon extends Entities.Hostile implements EnderDragon {

    private final net.minecraft.world.entity.boss.enderdragon.EnderDragon handle;
    /**
     * In this stub the phase is a plain field and setPhase fires the event itself, where
     * CraftBukkit reads the phase from the handle and sets it through its phase manager.
     */
    private Phase phase = Phase.CIRCLING;

    public CraftEnderDragon(final StandinWorld world, final Location at) {
        super(EntityType.ENDER_DRAGON, world, at, 16, 8, 200, 10);
        handle = new net.minecraft.world.entity.boss.enderdragon.EnderDragon(this, world.getHandle());
    }

    public net.minecraft.world.entity.boss.enderdragon.EnderDragon getHandle() {
        return handle;
    }

    @Override
    public Phase getPhase() {
        return phase;
    }

    @Override
    public void setPhase(final Phase next) {
        final EnderDragonChangePhaseEvent event = new EnderDragonChangePhaseEvent(this, phase, next);
        server().getPluginManager().callEvent(event);
        if (!event.isCancelled()) phase = event.getNewPhase();
    }
}
