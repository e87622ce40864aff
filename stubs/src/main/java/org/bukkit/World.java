// Part of the stand-in for the Minecraft server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {

    enum Environment { NORMAL, NETHER, THE_END }

    String getName();

    UUID getUID();

    NamespacedKey getKey();

    Environment getEnvironment();

    long getSeed();

    int getMinHeight();

    int getMaxHeight();

    int getSeaLevel();

    int getViewDistance();

    Block getBlockAt(int x, int y, int z);

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    boolean isChunkLoaded(int x, int z);

    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    long getTime();

    void setTime(long time);

    void setStorm(boolean storm);

    void setThundering(boolean thundering);

    void setClearWeatherDuration(int ticks);

    boolean hasStorm();

    DragonBattle getEnderDragonBattle();

    PersistentDataContainer getPersistentDataContainer();

    List<Player> getPlayers();

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    Collection<Entity> getNearbyEntities(Location at, double x, double y, double z);

    <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> prepare);

    <T extends Entity> T spawn(Location at, Class<T> type);

    Item dropItem(Location at, ItemStack item, Consumer<? super Item> prepare);

    Item dropItemNaturally(Location at, ItemStack item);

    FallingBlock spawnFallingBlock(Location at, BlockData data);

    Arrow spawnArrow(Location at, Vector direction, float speed, float spread);

    LightningStrike strikeLightning(Location at);

    LightningStrike strikeLightningEffect(Location at);

    boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks);

    boolean hasCollisionsIn(BoundingBox box);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluids, boolean ignorePassable);

    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra);

    <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra, T data);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz);

    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz);

    void playSound(Location at, Sound sound, float volume, float pitch);

    boolean save();
}
