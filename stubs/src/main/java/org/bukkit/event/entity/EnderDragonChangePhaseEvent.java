// Part of the stand-in for the Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.EnderDragon;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EnderDragonChangePhaseEvent extends Event implements Cancellable {
    private final EnderDragon dragon;
    private final EnderDragon.Phase currentPhase;
    private final EnderDragon.Phase newPhase;
    private boolean cancelled;

    public EnderDragonChangePhaseEvent(EnderDragon dragon, EnderDragon.Phase currentPhase,
            EnderDragon.Phase newPhase) {
        this.dragon = dragon;
        this.currentPhase = currentPhase;
        this.newPhase = newPhase;
    }

    public EnderDragon getEntity() {
        return dragon;
    }

    public EnderDragon.Phase getCurrentPhase() {
        return currentPhase;
    }

    public EnderDragon.Phase getNewPhase() {
        return newPhase;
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
