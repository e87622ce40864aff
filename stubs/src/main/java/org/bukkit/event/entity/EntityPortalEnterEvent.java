// Part of the stand-in for the Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPortalEnterEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Location location;
    private final PortalType portalType;
    private boolean cancelled;

    public EntityPortalEnterEvent(Entity entity, Location location, PortalType portalType) {
        this.entity = entity;
        this.location = location;
        this.portalType = portalType;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getLocation() {
        return location;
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
