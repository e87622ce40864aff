// Part of the stand-in for the Minecraft server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerRespawnEvent extends Event {

    public enum RespawnReason { DEATH, END_PORTAL, PLUGIN }

    private final Player player;
    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;
    private final RespawnReason respawnReason;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn,
            boolean anchorSpawn, RespawnReason respawnReason) {
        this.player = player;
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
        this.respawnReason = respawnReason;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    /**
     * Any value is stored here, null included; Bukkit's setter rejects a null location or one
     * without a world.
     */
    public void setRespawnLocation(Location location) {
        respawnLocation = location;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }

    public boolean isAnchorSpawn() {
        return anchorSpawn;
    }

    public RespawnReason getRespawnReason() {
        return respawnReason;
    }
}
