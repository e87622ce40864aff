// Part of the stand-in for the Minecraft server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.world.level.Level;

import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.DragonBattle;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

/**
 * A world of flat terrain: its blocks per chunk (only changed sections are stored), its
 * entities, spawn, time, weather and game rules, kept in level.dat in its folder.
 */
public class StandinWorld implements World {

    private final StandinServer server;
    private final String name;
    private final File folder;
    private final UUID uid;
    private final Environment environment;
    private final long seed;
    private final int minY;
    private final int maxY;
    private final int seaLevel;
    private final BlockData[] terrain;
    private final Map<Long, StandinChunk> chunks = new HashMap<>();
    private final Map<UUID, StandinEntity> entities = new LinkedHashMap<>();
    private final Map<String, String> gameRules = new HashMap<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final DragonBattle battle;
    private final Level handle = new Level(this);
    private Location spawn;
    private long time;
    private boolean storm;
    private boolean loaded = true;

    /** Creates the world, or loads it from the level.dat in its folder. */
    public StandinWorld(final StandinServer server, final File folder, final Environment environment, final Long seed) {
        this.server = server;
        this.name = folder.getName();
        this.folder = folder;
        final Map<String, Object> level = readLevel(new File(folder, "level.dat"));
        this.environment = level.containsKey("environment")
                ? Environment.valueOf((String) level.get("environment")) : environment;
        this.seed = level.containsKey("seed") ? ((Number) level.get("seed")).longValue()
                : seed != null ? seed : ThreadLocalRandom.current().nextLong();
        this.uid = level.containsKey("uid") ? UUID.fromString((String) level.get("uid")) : UUID.randomUUID();
        this.minY = this.environment == Environment.NORMAL ? -64 : 0;
        this.maxY = this.environment == Environment.NORMAL ? 320 : 256;
        this.seaLevel = this.environment == Environment.NETHER ? 32 : 63;
        this.terrain = new BlockData[maxY - minY];
        for (int y = minY; y < maxY; y++) terrain[y - minY] = ground(y).createBlockData();
        this.battle = this.environment == Environment.THE_END ? new DragonBattle() : null;
        this.spawn = new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
        if (level.containsKey("spawn")) {
            final List<?> at = (List<?>) level.get("spawn");
            spawn = new Location(this, ((Number) at.get(0)).doubleValue(), ((Number) at.get(1)).doubleValue(),
                    ((Number) at.get(2)).doubleValue());
        }
        if (level.containsKey("time")) time = ((Number) level.get("time")).longValue();
        if (level.containsKey("rules")) {
            ((Map<?, ?>) level.get("rules")).forEach((k, v) -> gameRules.put((String) k, (String) v));
        }
        if (level.containsKey("data")) {
            ((Map<?, ?>) level.get("data")).forEach((k, v) -> {
                final String[] key = ((String) k).split(":", 2);
                data.set(new NamespacedKey(key[0], key[1]), PersistentDataType.STRING, (String) v);
            });
        }
        if (battle != null) battle.setPreviouslyKilled(Boolean.TRUE.equals(level.get("dragonKilled")));
        if (level.containsKey("blocks")) {
            for (final Object line : (List<?>) level.get("blocks")) {
                final String[] p = ((String) line).split(" ", 4);
                final int states = p[3].indexOf('[');
                final Material m = Material.matchMaterial(states < 0 ? p[3] : p[3].substring(0, states));
                setData(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        states < 0 ? m.createBlockData() : m.createBlockData(p[3].substring(states)));
            }
        }
        if (level.isEmpty()) save();
    }

    /** The flat terrain's block at a height: bedrock, stone, dirt and grass; netherrack; end stone. */
    private Material ground(final int y) {
        return switch (environment) {
            case NORMAL -> y == -64 ? Material.BEDROCK : y < 60 ? Material.STONE : y < 63 ? Material.DIRT
                    : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
            case NETHER -> y == 0 ? Material.BEDROCK : y < 64 ? Material.NETHERRACK : Material.AIR;
            case THE_END -> y >= 40 && y < 60 ? Material.END_STONE : Material.AIR;
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readLevel(final File file) {
        if (!file.isFile()) return Map.of();
        try {
            // a world with many changed blocks is past the loader's default size limit
            final org.yaml.snakeyaml.LoaderOptions options = new org.yaml.snakeyaml.LoaderOptions();
            options.setCodePointLimit(Integer.MAX_VALUE);
            final Object loaded = new Yaml(options).load(Files.readString(file.toPath()));
            return loaded instanceof Map ? (Map<String, Object>) loaded : Map.of();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes level.dat: name, seed, environment, spawn, time, rules, the string values of the
     * persistent data, the dragon battle's killed flag and every block that differs from the terrain.
     */
    @Override
    public boolean save() {
        final Map<String, Object> level = new LinkedHashMap<>();
        level.put("name", name);
        level.put("uid", uid.toString());
        level.put("seed", seed);
        level.put("environment", environment.name());
        level.put("spawn", List.of(spawn.getX(), spawn.getY(), spawn.getZ()));
        level.put("time", time);
        level.put("rules", new LinkedHashMap<>(gameRules));
        final Map<String, String> strings = new LinkedHashMap<>();
        for (final NamespacedKey key : data.getKeys()) {
            if (data.has(key, PersistentDataType.STRING)) strings.put(key.asString(), data.get(key, PersistentDataType.STRING));
        }
        level.put("data", strings);
        if (battle != null) level.put("dragonKilled", battle.hasBeenPreviouslyKilled());
        final List<String> blocks = new ArrayList<>();
        for (final StandinChunk chunk : chunks.values()) chunk.changes(blocks);
        level.put("blocks", blocks);
        try {
            Files.createDirectories(folder.toPath());
            Files.writeString(new File(folder, "level.dat").toPath(), new Yaml().dump(level));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    public StandinServer server() {
        return server;
    }

    public Level getHandle() {
        return handle;
    }

    BlockData terrain(final int y) {
        return terrain[y - minY];
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Unloads: every entity becomes invalid and the chunks are dropped. */
    void unload(final boolean save) {
        if (save) save();
        loaded = false;
        chunks.clear();
    }

    /** Runs one tick: time and the entities' own ticks. */
    void tick(final boolean frozen) {
        if (frozen) return;
        if (!"false".equals(gameRules.get("advance_time"))) time++;
        for (final StandinEntity e : List.copyOf(entities.values())) {
            if (e.isValid()) e.tick();
        }
    }

    public String getGameRule(final String rule) {
        return gameRules.get(rule);
    }

    public void setGameRule(final String rule, final String value) {
        gameRules.put(rule, value);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }

    @Override
    public NamespacedKey getKey() {
        final String main = server.mainWorldName();
        final String key = name.equals(main) ? "overworld" : name.equals(main + "_nether") ? "the_nether"
                : name.equals(main + "_the_end") ? "the_end" : name.toLowerCase(Locale.ROOT);
        return NamespacedKey.minecraft(key);
    }

    @Override public Environment getEnvironment() { return environment; }
    @Override public long getSeed() { return seed; }
    @Override public int getMinHeight() { return minY; }
    @Override public int getMaxHeight() { return maxY; }
    @Override public int getSeaLevel() { return seaLevel; }
    @Override public int getViewDistance() { return server.getViewDistance(); }

    // ---- blocks and chunks ------------------------------------------------

    public BlockData getData(final int x, final int y, final int z) {
        if (y < minY || y >= maxY) return Material.AIR.createBlockData();
        return chunk(x >> 4, z >> 4).get(x & 15, y, z & 15);
    }

    public void setData(final int x, final int y, final int z, final BlockData data) {
        if (y < minY || y >= maxY) return;
        chunk(x >> 4, z >> 4).set(x & 15, y, z & 15, data);
    }

    private StandinChunk chunk(final int cx, final int cz) {
        return (StandinChunk) getChunkAt(cx, cz);
    }

    @Override
    public Block getBlockAt(final int x, final int y, final int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public Block getHighestBlockAt(final int x, final int z, final HeightMap heightMap) {
        return getBlockAt(x, getHighestBlockYAt(x, z, heightMap), z);
    }

    @Override
    public int getHighestBlockYAt(final int x, final int z) {
        return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
    }

    /** The highest block that blocks motion (solid or fluid; leaves left out for NO_LEAVES), or one below the floor. */
    @Override
    public int getHighestBlockYAt(final int x, final int z, final HeightMap heightMap) {
        for (int y = maxY - 1; y >= minY; y--) {
            final Material m = getData(x, y, z).getMaterial();
            final boolean blocks = m.isSolid() || m == Material.WATER || m == Material.LAVA;
            if (blocks && !(heightMap == HeightMap.MOTION_BLOCKING_NO_LEAVES && m.name().endsWith("_LEAVES"))) {
                return y;
            }
        }
        return minY - 1;
    }

    /** The chunk, loaded (and its entities announced) if it was not. */
    @Override
    public Chunk getChunkAt(final int x, final int z) {
        final long key = ((long) x << 32) ^ (z & 0xffffffffL);
        StandinChunk chunk = chunks.get(key);
        if (chunk == null && loaded) {
            chunk = new StandinChunk(this, x, z);
            chunks.put(key, chunk);
            final List<Entity> inside = new ArrayList<>();
            for (final StandinEntity e : entities.values()) {
                if (e.location.getBlockX() >> 4 == x && e.location.getBlockZ() >> 4 == z) inside.add(e);
            }
            server.getPluginManager().callEvent(new EntitiesLoadEvent(chunk, inside));
        }
        return chunk == null ? new StandinChunk(this, x, z) : chunk;
    }

    /** Completes on a later tick, as a load from another thread would. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(final int x, final int z, final boolean generate) {
        final CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.later(() -> future.complete(getChunkAt(x, z)));
        return future;
    }

    @Override
    public boolean isChunkLoaded(final int x, final int z) {
        return chunks.containsKey(((long) x << 32) ^ (z & 0xffffffffL));
    }

    // ---- spawn, time, weather ---------------------------------------------

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override
    public boolean setSpawnLocation(final int x, final int y, final int z) {
        spawn = new Location(this, x + 0.5, y, z + 0.5);
        return true;
    }

    @Override public long getTime() { return time % 24000; }
    /**
     * In this stub the full time is replaced by the value as given, so the day count can move
     * backwards. Bukkit instead moves the full time forward to the next moment with that time of
     * day.
     */
    @Override public void setTime(final long time) { this.time = time; }
    @Override public void setStorm(final boolean storm) { this.storm = storm; }
    /**
     * The argument is ignored in this stub, so thunder never starts or stops. In Bukkit this sets
     * whether the world is thundering.
     */
    @Override public void setThundering(final boolean thundering) { }
    /**
     * This stub ignores the duration, so storm is left unchanged. In Bukkit this sets how many
     * ticks the weather stays clear.
     */
    @Override public void setClearWeatherDuration(final int ticks) { }

    @Override public boolean hasStorm() { return storm; }
    @Override public DragonBattle getEnderDragonBattle() { return battle; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    // ---- entities ----------------------------------------------------------

    void addEntity(final StandinEntity entity) {
        entities.put(entity.getUniqueId(), entity);
        server.getPluginManager().callEvent(new EntityAddToWorldEvent(entity));
    }

    void removeEntity(final StandinEntity entity) {
        if (entities.remove(entity.getUniqueId()) != null) {
            server.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(entity));
        }
    }

    public StandinEntity entity(final UUID id) {
        return entities.get(id);
    }

    @Override
    public List<Player> getPlayers() {
        final List<Player> out = new ArrayList<>();
        for (final StandinEntity e : entities.values()) {
            if (e instanceof CraftPlayer p && p.isOnline()) out.add(p);
        }
        return out;
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    @Override
    public List<LivingEntity> getLivingEntities() {
        return new ArrayList<>(getEntitiesByClass(LivingEntity.class));
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(final Class<T> type) {
        final List<T> out = new ArrayList<>();
        for (final StandinEntity e : entities.values()) {
            if (type.isInstance(e)) out.add(type.cast(e));
        }
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(final Location at, final double x, final double y, final double z) {
        final BoundingBox box = new BoundingBox(at.getX() - x, at.getY() - y, at.getZ() - z,
                at.getX() + x, at.getY() + y, at.getZ() + z);
        final List<Entity> out = new ArrayList<>();
        for (final StandinEntity e : entities.values()) {
            final Location l = e.location;
            final boolean inside = l.getX() >= box.getMinX() && l.getX() <= box.getMaxX() && l.getY() >= box.getMinY()
                    && l.getY() <= box.getMaxY() && l.getZ() >= box.getMinZ() && l.getZ() <= box.getMaxZ();
            if (inside || e.getBoundingBox().overlaps(box)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(final Location at, final Class<T> type, final Consumer<? super T> prepare) {
        final T entity = type.cast(Entities.create(type, this, at));
        if (prepare != null) prepare.accept(entity);
        addEntity((StandinEntity) entity);
        return entity;
    }

    @Override
    public <T extends Entity> T spawn(final Location at, final Class<T> type) {
        return spawn(at, type, null);
    }

    @Override
    public Item dropItem(final Location at, final ItemStack item, final Consumer<? super Item> prepare) {
        return spawn(at, Item.class, drop -> {
            drop.setItemStack(item);
            if (prepare != null) prepare.accept(drop);
        });
    }

    @Override
    public Item dropItemNaturally(final Location at, final ItemStack item) {
        final ThreadLocalRandom r = ThreadLocalRandom.current();
        return dropItem(at.clone().add(r.nextDouble(-0.25, 0.25), 0, r.nextDouble(-0.25, 0.25)), item, null);
    }

    @Override
    public FallingBlock spawnFallingBlock(final Location at, final BlockData data) {
        return spawn(at, FallingBlock.class, f -> ((Entities.FallingBlockImpl) f).setBlockData(data.clone()));
    }

    @Override
    public Arrow spawnArrow(final Location at, final Vector direction, final float speed, final float spread) {
        return spawn(at, Arrow.class, a -> a.setVelocity(direction.clone().normalize().multiply(speed)));
    }

    @Override
    public LightningStrike strikeLightning(final Location at) {
        return spawn(at, LightningStrike.class);
    }

    @Override
    public LightningStrike strikeLightningEffect(final Location at) {
        return spawn(at, LightningStrike.class);
    }

    /** Sets a landed falling block down where it is, unless the change block event is cancelled. */
    void land(final Entities.FallingBlockImpl falling) {
        final Block block = falling.getLocation().getBlock();
        final EntityChangeBlockEvent event = new EntityChangeBlockEvent(falling, block, falling.getBlockData().getMaterial());
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) block.setBlockData(falling.getBlockData());
    }

    // ---- explosions, collisions, ray traces --------------------------------

    @Override
    public boolean createExplosion(final Location at, final float power, final boolean setFire, final boolean breakBlocks) {
        return explode(null, at, power, setFire, breakBlocks);
    }

    /**
     * Lists the breakable blocks within reach of the power in the explode event (entity or
     * block), then removes those still listed when blocks may break; each drops its item with
     * the event's yield as chance, and TNT among them is primed unless its prime event is cancelled.
     */
    public boolean explode(final Entity source, final Location at, final float power, final boolean setFire,
            final boolean breakBlocks) {
        final List<Block> blocks = new ArrayList<>();
        final int r = (int) Math.ceil(power);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > power * power) continue;
                    final Block b = getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                    final Material m = b.getType();
                    if (!m.isAir() && !b.isLiquid() && m.getHardness() >= 0) blocks.add(b);
                }
            }
        }
        final float yield;
        if (source != null) {
            final EntityExplodeEvent event = new EntityExplodeEvent(source, at.clone(), blocks, 1f / power);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            yield = event.getYield();
        } else {
            final BlockExplodeEvent event = new BlockExplodeEvent(at.getBlock(), blocks, 1f / power);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            yield = event.getYield();
        }
        if (!breakBlocks) return true;
        for (final Block b : List.copyOf(blocks)) {
            if (b.getType() == Material.TNT) {
                final TNTPrimeEvent prime = new TNTPrimeEvent(b, TNTPrimeEvent.PrimeCause.EXPLOSION);
                server.getPluginManager().callEvent(prime);
                if (prime.isCancelled()) continue;
                b.setType(Material.AIR);
                spawn(b.getLocation().add(0.5, 0, 0.5), org.bukkit.entity.TNTPrimed.class,
                        t -> t.setFuseTicks(10 + ThreadLocalRandom.current().nextInt(20)));
                continue;
            }
            final Material m = b.getType();
            b.setType(Material.AIR);
            if (m.isItem() && ThreadLocalRandom.current().nextFloat() < yield) {
                dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(m, 1));
            }
        }
        if (setFire) {
            for (final Block b : blocks) {
                if (b.getType().isAir() && b.getRelative(BlockFace.DOWN).getType().isSolid()
                        && ThreadLocalRandom.current().nextInt(3) == 0) {
                    b.setType(Material.FIRE);
                }
            }
        }
        return true;
    }

    /** Whether any solid block's cube overlaps the box. */
    @Override
    public boolean hasCollisionsIn(final BoundingBox box) {
        for (int x = (int) Math.floor(box.getMinX()); x < Math.ceil(box.getMaxX()); x++) {
            for (int y = (int) Math.floor(box.getMinY()); y < Math.ceil(box.getMaxY()); y++) {
                for (int z = (int) Math.floor(box.getMinZ()); z < Math.ceil(box.getMaxZ()); z++) {
                    if (getData(x, y, z).getMaterial().isSolid()) return true;
                }
            }
        }
        return false;
    }

    /** Walks the ray in small steps to the first block it may not pass (fluids only when asked for). */
    @Override
    public RayTraceResult rayTraceBlocks(final Location start, final Vector direction, final double maxDistance,
            final FluidCollisionMode fluids, final boolean ignorePassable) {
        final Vector step = direction.clone().normalize().multiply(0.05);
        final Location at = start.clone();
        int lastX = at.getBlockX();
        int lastY = at.getBlockY();
        int lastZ = at.getBlockZ();
        for (double d = 0; d <= maxDistance; d += 0.05, at.add(step)) {
            final int x = at.getBlockX();
            final int y = at.getBlockY();
            final int z = at.getBlockZ();
            final Block b = getBlockAt(x, y, z);
            final boolean hit = b.isLiquid() ? fluids != FluidCollisionMode.NEVER
                    : !b.getType().isAir() && !(ignorePassable && b.isPassable());
            if (hit) {
                BlockFace face = null;
                for (final BlockFace f : BlockFace.values()) {
                    if (f.getModX() == lastX - x && f.getModY() == lastY - y && f.getModZ() == lastZ - z) face = f;
                }
                return new RayTraceResult(at.toVector(), b, face);
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }
        return null;
    }

    // ---- particles and sounds: nothing is drawn; sounds reach the players here -----------

    @Override
    public void spawnParticle(final Particle particle, final Location at, final int count, final double dx,
            final double dy, final double dz, final double extra) {
    }

    @Override
    public <T> void spawnParticle(final Particle particle, final Location at, final int count, final double dx,
            final double dy, final double dz, final double extra, final T data) {
    }

    @Override
    public void spawnParticle(final Particle particle, final double x, final double y, final double z,
            final int count, final double dx, final double dy, final double dz, final double extra) {
    }

    @Override
    public <T> void spawnParticle(final Particle particle, final double x, final double y, final double z,
            final int count, final double dx, final double dy, final double dz, final double extra, final T data) {
    }

    @Override
    public void spawnParticle(final Particle particle, final double x, final double y, final double z,
            final int count, final double dx, final double dy, final double dz) {
    }

    @Override
    public void spawnParticle(final Particle particle, final Location at, final int count, final double dx,
            final double dy, final double dz) {
    }

    @Override
    public void playSound(final Location at, final Sound sound, final float volume, final float pitch) {
        // Every online player in this world hears the sound, however far away. In Bukkit only
        // players within range of the sound, which grows with volume, hear it.
        for (final Player p : getPlayers()) p.playSound(at, sound, volume, pitch);
    }

    @Override
    public String toString() {
        return "StandinWorld{" + name + "}";
    }
}
