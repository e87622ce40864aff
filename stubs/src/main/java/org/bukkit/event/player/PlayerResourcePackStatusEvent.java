// Part of the stand-in for the Minecraft server.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Extends Event directly, unlike Bukkit, where this event extends PlayerEvent.
 */
public class PlayerResourcePackStatusEvent extends Event {

    public enum Status {
        ACCEPTED, DOWNLOADED, SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, INVALID_URL,
        FAILED_RELOAD, DISCARDED
    }

    private final Player player;
    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, UUID id, Status status) {
        this.player = player;
        this.id = id;
        this.status = status;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getID() {
        return id;
    }

    public Status getStatus() {
        return status;
    }
}
