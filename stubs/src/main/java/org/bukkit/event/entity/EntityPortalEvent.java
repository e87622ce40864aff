// Part of the stand-in for the Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPortalEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Location from;
    private Location to;
    private final PortalType portalType;
    private boolean cancelled;

    public EntityPortalEvent(Entity entity, Location from, Location to, PortalType portalType) {
        this.entity = entity;
        this.from = from;
        this.to = to;
        this.portalType = portalType;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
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
