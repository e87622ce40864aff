// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity {

    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    String getName();

    boolean isDead();

    boolean isValid();

    void remove();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    PersistentDataContainer getPersistentDataContainer();

    Component customName();

    void customName(Component name);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean isInsideVehicle();

    boolean leaveVehicle();

    void setGravity(boolean gravity);

    boolean teleport(Location to);

    boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause);

    CompletableFuture<Boolean> teleportAsync(Location to);

    int getTicksLived();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    BoundingBox getBoundingBox();

    void setFallDistance(float distance);

    Pose getPose();

    boolean isGlowing();

    void setGlowing(boolean glowing);

    void setPersistent(boolean persistent);

    void setFireTicks(int ticks);

    void setFreezeTicks(int ticks);

    BlockFace getFacing();
}
