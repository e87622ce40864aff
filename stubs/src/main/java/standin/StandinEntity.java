// Part of the stand-in for the Minecraft server.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Any entity in a stand-in world: where it is, its tags and data, riders, and its life. */
public class StandinEntity implements Entity {

    private final EntityType type;
    private final UUID id = UUID.randomUUID();
    private final Set<String> tags = new LinkedHashSet<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    protected StandinWorld world;
    protected Location location;
    private Component customName;
    private StandinEntity vehicle;
    private boolean dead;
    private boolean removed;
    private int ticksLived;
    private Vector velocity = new Vector();
    private boolean glowing;
    private boolean persistent = true;
    private Pose pose = Pose.STANDING;
    private final double width;
    private final double height;

    public StandinEntity(final EntityType type, final StandinWorld world, final Location at,
            final double width, final double height) {
        this.type = type;
        this.world = world;
        this.location = at.clone();
        this.location.setWorld(world);
        this.width = width;
        this.height = height;
    }

    /** One server tick of this entity's own life. */
    public void tick() {
        ticksLived++;
    }

    /** Marks the entity dead and takes it out of its world. */
    protected void die() {
        dead = true;
        remove();
    }

    /** Sets the dead flag alone; the server uses it for players, who stay in their world. */
    public void markDead(final boolean dead) {
        this.dead = dead;
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }
    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }

    @Override
    public String getName() {
        // Always the type's key, even when a custom name is set; Bukkit gives the custom name when
        // there is one, else the type's display name.
        return type.getKey().getKey();
    }

    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead && !removed && world.isLoaded(); }

    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        if (vehicle != null) vehicle.removePassenger(this);
        for (final Entity rider : List.copyOf(passengers)) removePassenger(rider);
        world.removeEntity(this);
    }

    @Override public Set<String> getScoreboardTags() { return tags; }
    /**
     * There is no cap on the number of tags, whereas the game refuses a new tag once an entity has
     * 1024.
     */
    @Override public boolean addScoreboardTag(final String tag) { return tags.add(tag); }
    @Override public boolean removeScoreboardTag(final String tag) { return tags.remove(tag); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public Component customName() { return customName; }
    @Override public void customName(final Component name) { customName = name; }
    @Override public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Override
    public boolean addPassenger(final Entity passenger) {
        final StandinEntity rider = (StandinEntity) passenger;
        if (rider == this || passengers.contains(rider)) return false;
        rider.leaveVehicle();
        passengers.add(rider);
        rider.vehicle = this;
        return true;
    }

    @Override
    public boolean removePassenger(final Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        ((StandinEntity) passenger).vehicle = null;
        return true;
    }

    @Override public boolean isInsideVehicle() { return vehicle != null; }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    /**
     * Gravity is dropped here, as are the fall distance, fire ticks and freeze ticks below; Bukkit
     * keeps all of them on the entity.
     */
    @Override public void setGravity(final boolean gravity) { }

    @Override
    public boolean teleport(final Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Moves the entity, into another world too; riders and vehicles keep it where it is. */
    @Override
    public boolean teleport(final Location to, final PlayerTeleportEvent.TeleportCause cause) {
        // An entity riding a vehicle is refused; Bukkit dismounts it and teleports it instead.
        if (removed || !passengers.isEmpty() || vehicle != null) return false;
        moveTo(to);
        return true;
    }

    protected void moveTo(final Location to) {
        final StandinWorld target = to.getWorld() == null ? world : (StandinWorld) to.getWorld();
        if (target != world) {
            world.removeEntity(this);
            world = target;
            location = to.clone();
            location.setWorld(target);
            target.addEntity(this);
        } else {
            location = to.clone();
            location.setWorld(target);
        }
        target.getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(final Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    @Override public int getTicksLived() { return ticksLived; }

    public void setTicksLived(final int ticks) {
        ticksLived = ticks;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(final Vector velocity) { this.velocity = velocity.clone(); }

    @Override
    public BoundingBox getBoundingBox() {
        final double half = width / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + height, location.getZ() + half);
    }

    @Override public void setFallDistance(final float distance) { }

    @Override public Pose getPose() { return pose; }

    public void setPose(final Pose pose) {
        this.pose = pose;
    }

    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(final boolean glowing) { this.glowing = glowing; }
    @Override public void setPersistent(final boolean persistent) { this.persistent = persistent; }

    public boolean isPersistent() {
        return persistent;
    }

    @Override public void setFireTicks(final int ticks) { }
    @Override public void setFreezeTicks(final int ticks) { }

    /** The horizontal direction the entity faces, from its yaw. */
    @Override
    public BlockFace getFacing() {
        final int quarter = Math.floorMod(Math.round(location.getYaw() / 90f), 4);
        return switch (quarter) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    protected static StandinServer server() {
        return (StandinServer) Bukkit.getServer();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " " + id + "}";
    }
}
