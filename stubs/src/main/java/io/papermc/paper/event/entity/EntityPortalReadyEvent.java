// Part of the stand-in for the Minecraft server.
package io.papermc.paper.event.entity;

import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Paper's event class, this declares no getHandlers or static getHandlerList.
 */
public class EntityPortalReadyEvent extends Event implements Cancellable {
    private final Entity entity;
    private World targetWorld;
    private final PortalType portalType;
    private boolean cancelled;

    public EntityPortalReadyEvent(Entity entity, World targetWorld, PortalType portalType) {
        this.entity = entity;
        this.targetWorld = targetWorld;
        this.portalType = portalType;
    }

    public Entity getEntity() {
        return entity;
    }

    public World getTargetWorld() {
        return targetWorld;
    }

    public void setTargetWorld(World targetWorld) {
        this.targetWorld = targetWorld;
    }

    public PortalType getPortalType() {
        return portalType;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
