/*
 * Manages lucky blocks: a console command places a yellow stained glass block near a player with a
 * tagged item display on it, and records the block under its world and coordinates. Breaking or
 * right-clicking the block removes the record and its visuals, then runs one weighted random
 * outcome that gives items, spawns hostile mobs or allies, or springs a trap. reload builds the
 * outcome table from lucky_outcomes.json or the built-in list and precomputes the running weight
 * totals that pick samples; run wraps execute, which may swap in a fallback outcome when a spawn
 * finds no room, then announces, counts and logs the result. A once-per-second tick shows
 * particles, expires tracked entities and temporary blocks, drops records whose glass is gone and
 * saves lucky.yml when something changed, while the event handlers keep explosions and pistons off
 * the blocks and clear stale tagged entities as chunks load.
 */
package ttmc.blocks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Bogged;
import org.bukkit.entity.Breeze;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Display;
import org.bukkit.entity.Drowned;
import org.bukkit.entity.Endermite;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.Husk;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.PiglinBrute;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Stray;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vindicator;
import org.bukkit.entity.Witch;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** Lucky Blocks: yellow glass blocks under a gold item display that roll a
 * random helpful or harmful outcome when broken or used. Live blocks persist
 * in lucky.yml; their item display entity is tagged ttlucky. */
public final class LuckyBlocks implements CommandExecutor, Listener {
    /**
     * Scoreboard tags: TAG marks each block's item display (plus a per-id TAG_id variant), MOB_TAG
     * marks hostile spawns and ALLY_TAG marks wolves and golems; onEntities uses the last two to
     * remove leftovers that temps no longer tracks.
     */
    static final String TAG = "ttlucky", MOB_TAG = "ttlucky_mob", ALLY_TAG = "ttlucky_ally";
    /**
     * Lifetimes are in seconds and become millisecond deadlines in track; the MAX_ caps apply per
     * kind, so each spawn past a cap removes the oldest tracked entity of that kind.
     */
    static final int MOB_LIFE_S = 240, ALLY_LIFE_S = 300, MAX_MOBS = 60, MAX_WOLVES = 6, MAX_GOLEMS = 2;
    /**
     * One table row. Built-in rows use type preset with their key as the preset; JSON rows may be
     * item (items paired index by index with counts), mob (the mob id spawned count times) or any
     * other type, which dispatches on preset. An empty title falls back to TITLES.
     */
    record Outcome(String key, boolean helpful, double weight, String type, String preset, String title,
            List<String> items, List<Integer> counts, String mob, int count, boolean equip) {}

    /**
     * Built-in table, used when no valid JSON table loads. Weights only compete within their own
     * side, because pick first splits helpful against harmful by the share values: among helpful
     * rolls wood_supply at 10 is ten times as likely as iron_golem at 1.
     */
    static final List<Outcome> OUTCOMES = List.of(
        helpful("wood_supply", 10), helpful("plank_supply", 10), helpful("stone_supply", 10), helpful("dirt_supply", 8),
        helpful("ladder_supply", 6), helpful("scaffolding_supply", 5), helpful("torch_supply", 8), helpful("starter_station", 6),
        helpful("stone_tools", 10), helpful("iron_pickaxe", 5), helpful("iron_axe", 5), helpful("iron_sword", 5),
        helpful("mining_tools", 6), helpful("diamond_pickaxe", 2), helpful("diamond_axe", 2), helpful("diamond_sword", 2),
        helpful("bow_arrows", 5), helpful("crossbow", 4), helpful("sword_shield", 4), helpful("bread_supply", 10),
        helpful("steak_supply", 9), helpful("chicken_supply", 9), helpful("golden_carrots", 6), helpful("golden_apple", 5),
        helpful("double_golden_apple", 2), helpful("water_bucket", 6), helpful("lava_bucket", 4), helpful("iron_supplies", 5),
        helpful("diamonds", 2), helpful("gold_supplies", 4), helpful("obsidian", 4), helpful("portal_supplies", 3),
        helpful("ender_pearls", 3), helpful("eye_of_ender", 2), helpful("blaze_rods", 2), helpful("beds", 4),
        helpful("iron_armor_piece", 4), helpful("diamond_armor_piece", 2), helpful("wolf_bodyguards", 3), helpful("iron_golem", 1),
        harmful("creeper", 8), harmful("creeper_pair", 5), harmful("creeper_ambush", 3), harmful("zombies", 10),
        harmful("zombie_horde", 5), harmful("baby_zombies", 6), harmful("skeletons", 10), harmful("skeleton_squad", 5),
        harmful("spiders", 6), harmful("cave_spiders", 5), harmful("silverfish", 6), harmful("endermites", 5),
        harmful("slimes", 5), harmful("magma_cubes", 5), harmful("drowned", 5), harmful("husks", 6), harmful("strays", 6),
        harmful("bogged", 5), harmful("witch", 5), harmful("blazes", 4), harmful("ghast", 3), harmful("wither_skeleton", 4),
        harmful("piglin_brute", 3), harmful("hoglins", 3), harmful("pillagers", 4), harmful("vindicator", 3),
        harmful("ravager", 1), harmful("phantoms", 4), harmful("shulker", 3), harmful("breeze", 3), harmful("tnt", 2),
        harmful("double_tnt", 0.5), harmful("falling_anvil", 4), harmful("cobweb_trap", 5), harmful("lava_trap", 2),
        harmful("floor_collapse", 2), harmful("knockback_blast", 5), harmful("arrow_volley", 5),
        harmful("falling_gravel", 4), harmful("lightning", 2));

    /**
     * Announcement text per outcome key, used by run when neither execute nor the running row
     * supplied a title.
     */
    static final Map<String, String> TITLES = new HashMap<>();
    static {
        String[] pairs = {"wood_supply","32 OAK LOGS!","plank_supply","64 PLANKS!","stone_supply","64 COBBLESTONE!",
            "dirt_supply","48 DIRT!","ladder_supply","32 LADDERS!","scaffolding_supply","32 SCAFFOLDING!",
            "torch_supply","24 TORCHES!","starter_station","STARTER STATION!","stone_tools","STONE TOOLS!",
            "iron_pickaxe","IRON PICKAXE!","iron_axe","IRON AXE!","iron_sword","IRON SWORD!","mining_tools","IRON SHOVEL!",
            "diamond_pickaxe","DIAMOND PICKAXE!","diamond_axe","DIAMOND AXE!","diamond_sword","DIAMOND SWORD!",
            "bow_arrows","BOW & ARROWS!","crossbow","CROSSBOW!","sword_shield","SWORD & SHIELD!",
            "bread_supply","16 BREAD!","steak_supply","12 STEAK!","chicken_supply","12 CHICKEN!",
            "golden_carrots","GOLDEN CARROTS!","golden_apple","GOLDEN APPLE!","double_golden_apple","2 GOLDEN APPLES!",
            "water_bucket","WATER BUCKET!","lava_bucket","LAVA BUCKET!","iron_supplies","12 IRON!","diamonds","3 DIAMONDS!",
            "gold_supplies","12 GOLD!","obsidian","10 OBSIDIAN!","portal_supplies","PORTAL KIT!","ender_pearls","2 ENDER PEARLS!",
            "eye_of_ender","EYE OF ENDER!","blaze_rods","2 BLAZE RODS!","beds","4 BEDS!",
            "iron_armor_piece","IRON ARMOR!","diamond_armor_piece","DIAMOND ARMOR!","wolf_bodyguards","WOLF BODYGUARDS!",
            "iron_golem","IRON GOLEM!","creeper","CREEPER!","creeper_pair","2 CREEPERS!","creeper_ambush","CREEPER AMBUSH!",
            "zombies","ZOMBIES!","zombie_horde","ZOMBIE HORDE!","baby_zombies","BABY ZOMBIES!","skeletons","SKELETONS!",
            "skeleton_squad","SKELETON SQUAD!","spiders","SPIDERS!","cave_spiders","CAVE SPIDERS!","silverfish","SILVERFISH!",
            "endermites","ENDERMITES!","slimes","SLIMES!","magma_cubes","MAGMA CUBES!","drowned","DROWNED!","husks","HUSKS!",
            "strays","STRAYS!","bogged","BOGGED!","witch","WITCH!","blazes","BLAZES!","ghast","GHAST!",
            "wither_skeleton","WITHER SKELETON!","piglin_brute","PIGLIN BRUTE!","hoglins","HOGLINS!","pillagers","PILLAGERS!",
            "vindicator","VINDICATOR!","ravager","RAVAGER!","phantoms","PHANTOMS!","shulker","SHULKER!","breeze","BREEZE!",
            "tnt","TNT!","double_tnt","DOUBLE TNT!","falling_anvil","ANVIL!","cobweb_trap","COBWEB TRAP!","lava_trap","LAVA TRAP!",
            "floor_collapse","FLOOR COLLAPSE!","knockback_blast","KNOCKBACK!","arrow_volley","ARROW VOLLEY!",
            "falling_gravel","GRAVEL RAIN!","lightning","LIGHTNING!"};
        // Reads the array as key, title pairs; the i + 1 bound drops a trailing element that has
        // no partner.
        for (int i = 0; i + 1 < pairs.length; i += 2) TITLES.put(pairs[i], pairs[i + 1]);
    }
    /**
     * Outcome keys shown with the gold style instead of good or bad. The match is on the key of
     * the outcome that actually ran, so JSON rows with ids such as totem or diamond_helmet get it
     * too.
     */
    static final Set<String> GOLD = Set.of("diamonds", "diamond_pickaxe", "diamond_axe", "diamond_sword",
        "diamond_armor_piece", "eye_of_ender", "blaze_rods", "double_golden_apple", "iron_golem",
        "diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots", "enchanted_golden_apple", "totem");
    /**
     * Duration value handed to Announce.show with every outcome announcement.
     */
    static final int STAY_MS = 1300;

    private static Outcome helpful(String key, double weight) { return builtin(key, true, weight); }
    private static Outcome harmful(String key, double weight) { return builtin(key, false, weight); }

    /**
     * Built-in rows carry their key as the preset, so execute's preset switch dispatches them; the
     * item, count and mob fields stay empty.
     */
    private static Outcome builtin(String key, boolean helpful, double weight) {
        return new Outcome(key, helpful, weight, "preset", key, "", List.of(), List.of(), "", 0, false);
    }

    private final JavaPlugin plugin;
    private final BlockPack pack;

    /** One live block. */
    private static final class Lucky {
        /**
         * world holds the world UUID; display and label hold entity UUIDs and are null when
         * absent; viewer is the name passed into the announcement; broken is set by onBreak so the
         * tick's reaper leaves the record alone while activation is pending.
         */
        int id; UUID world; int x, y, z; String viewer; UUID display, label; long created; boolean broken;
        String key() { return key(world, x, y, z); }
        /**
         * Position key for byPos; a given world and coordinate triple always yields the same
         * string, so each block position has at most one record.
         */
        static String key(UUID world, int x, int y, int z) { return world + ":" + x + ":" + y + ":" + z; }
    }
    /**
     * A tracked temporary entity: until is an absolute epoch-millisecond deadline, and kind (mob,
     * wolf or golem) selects the cap in track.
     */
    private record Temp(UUID entity, long until, String kind) {}
    /**
     * A temporary block; placed records its material so expiry only clears the block when it still
     * holds that material.
     */
    private record TempBlock(UUID world, int x, int y, int z, Material placed, long until) {}

    private final File file;
    /**
     * Live blocks keyed by position string; insertion order is kept, so list and save walk blocks
     * in spawn or load order.
     */
    private final Map<String, Lucky> byPos = new LinkedHashMap<>();
    private final File tableFile;
    /**
     * Current table and sampling state, all replaced together by reload. Until reload runs, the
     * empty arrays make pick fall back to the first built-in row.
     */
    private List<Outcome> active = OUTCOMES;
    private Outcome[] helpOut = new Outcome[0], harmOut = new Outcome[0];
    private double[] helpCum = new double[0], harmCum = new double[0];
    private double helpShare = 70, harmShare = 30;
    private String tableSource = "built-in";

    /**
     * Recent outcome lines, trimmed to the newest 200 by run; each begins with its sequence
     * number, which the events command filters on.
     */
    private final Deque<String> events = new ArrayDeque<>();
    /**
     * Oldest first, since track only appends; track's cap removal depends on that order.
     */
    private final Deque<Temp> temps = new ArrayDeque<>();
    private final List<TempBlock> tempBlocks = new ArrayList<>();
    private final Random rnd = new Random();
    /**
     * Times each outcome key ran since start, shown by the outcomes command; kept in memory only.
     */
    private final Map<String, Long> stats = new HashMap<>();

    private int nextId = 1, eventSeq = 0;
    /**
     * Set whenever byPos or a record changes; the next tick writes lucky.yml and clears it.
     */
    private boolean dirty;
    /**
     * Title override that execute may set for the outcome in progress; run resets it before each
     * execution.
     */
    private String titleNow;

    public LuckyBlocks(JavaPlugin plugin, BlockPack pack) {
        this.plugin = plugin;
        this.pack = pack;
        this.file = new File(plugin.getDataFolder(), "lucky.yml");
        this.tableFile = new File(plugin.getDataFolder(), "lucky_outcomes.json");
    }

    public void enable() {
        // Saved blocks load before listeners and the command are registered, so the first events
        // already see them; the tick starts after 20 ticks and repeats every 20, once per second
        // at the standard tick rate.
        load();
        plugin.getLogger().info("Lucky Blocks: " + reload());
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getCommand("ttlucky").setExecutor(this);
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public int count() { return byPos.size(); }

    public boolean isLucky(World world, int x, int y, int z) {
        // The isEmpty check skips building the key string when there are no blocks at all; at
        // below does the same.
        return !byPos.isEmpty() && byPos.containsKey(Lucky.key(world.getUID(), x, y, z));
    }

    private Lucky at(Block b) {
        return byPos.isEmpty() ? null : byPos.get(Lucky.key(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ()));
    }

    // ---- persistence ----
    private void load() {
        // loadConfiguration returns an empty configuration for a missing file, so a first start
        // leaves byPos empty with nextId 1.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection blocks = yml.getConfigurationSection("blocks");
        nextId = yml.getInt("next", 1);
        if (blocks == null) return;
        // Each child of blocks is one record named by its numeric id.
        for (String rawId : blocks.getKeys(false)) {
            ConfigurationSection s = blocks.getConfigurationSection(rawId);
            if (s == null) continue;
            try {
                Lucky l = new Lucky();
                // A non-numeric id or a missing or malformed world or entity UUID throws
                // IllegalArgumentException (NumberFormatException is a subclass of it), and the
                // catch skips just that entry.
                l.id = Integer.parseInt(rawId);
                l.world = UUID.fromString(s.getString("world", ""));
                l.x = s.getInt("x"); l.y = s.getInt("y"); l.z = s.getInt("z");
                l.viewer = s.getString("viewer", "");
                String d = s.getString("display", ""), lb = s.getString("label", "");
                l.display = d.isEmpty() ? null : UUID.fromString(d);
                l.label = lb.isEmpty() ? null : UUID.fromString(lb);
                l.created = s.getLong("created");
                byPos.put(l.key(), l);
                // Keeps nextId above every loaded id even when the stored next is stale, so new
                // blocks get fresh ids: a saved next of 3 with a block 7 gives 8.
                nextId = Math.max(nextId, l.id + 1);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("lucky.yml: skipping a broken entry " + rawId);
            }
        }
    }

    private void save() {
        // Cleared before writing, so a failed write is only retried once something else changes.
        dirty = false;
        // Rebuilt from byPos on every save, so removed blocks vanish from the file.
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("next", nextId);
        for (Lucky l : byPos.values()) {
            String p = "blocks." + l.id + ".";
            yml.set(p + "world", l.world.toString());
            yml.set(p + "x", l.x); yml.set(p + "y", l.y); yml.set(p + "z", l.z);
            yml.set(p + "viewer", l.viewer);
            // Null UUIDs are written as empty strings, which load turns back into null.
            yml.set(p + "display", l.display == null ? "" : l.display.toString());
            yml.set(p + "label", l.label == null ? "" : l.label.toString());
            yml.set(p + "created", l.created);
        }
        try {
            plugin.getDataFolder().mkdirs();
            yml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save lucky.yml: " + ex);
        }
    }

    // ---- placement ----
    private static boolean free(Block b) {
        // A spot is usable when it is air, or a replaceable block that is neither liquid, fire,
        // soul fire nor in ChunkDeleter.PROTECTED, so placement may overwrite things like grass
        // but never those.
        Material type = b.getType();
        return type.isAir() || (b.isReplaceable() && !b.isLiquid() && type != Material.FIRE
            && type != Material.SOUL_FIRE && !ChunkDeleter.PROTECTED.contains(type));
    }

    /**
     * Finds where a new block goes: first a fixed list of offsets relative to where the player
     * faces, then square rings around the player; returns null when none of them works.
     */
    private Block spot(Player player) {
        Location at = player.getLocation();
        Vector dir = at.getDirection().setY(0);
        // Looking straight up or down flattens the direction to near zero, so +Z stands in before
        // normalizing.
        if (dir.lengthSquared() < 1e-4) dir = new Vector(0, 0, 1);
        dir.normalize();
        // Perpendicular to dir in the horizontal plane: facing (0,0,1) gives side (-1,0,0).
        Vector side = new Vector(-dir.getZ(), 0, dir.getX());
        // Each pair is {forward, sideways} in blocks: 2.5 straight ahead first, then nearer and
        // farther, then offset to either side, then behind and beside, then the diagonals.
        double[][] tries = {{2.5, 0}, {2.0, 0}, {3.0, 0}, {2.5, 1}, {2.5, -1}, {1.6, 1.2}, {1.6, -1.2},
            {-2.0, 0}, {0, 2.0}, {0, -2.0}, {3.0, 2.0}, {3.0, -2.0}, {-2.0, 2.0}, {-2.0, -2.0}};
        for (double[] t : tries) {
            // Try the player's feet level first, then one up and one down; the block needs solid ground below.
            for (int yOff : new int[] {0, 1, -1}) {
                Block b = at.clone().add(dir.clone().multiply(t[0])).add(side.clone().multiply(t[1])).getBlock().getRelative(0, yOff, 0);
                // The player's own column is never used, so the glass never lands on the player.
                if (b.getX() == at.getBlockX() && b.getZ() == at.getBlockZ()) continue;
                // Rejects cells that cannot be built in and cells that already hold a lucky block.
                if (!free(b) || at(b) != null) continue;
                Block under = b.getRelative(BlockFace.DOWN);
                // The ground must be solid and not itself a lucky block, so blocks never stack.
                if (under.getType().isSolid() && at(under) == null) return b;
            }
        }
        // Fall back: widening rings around the player, first with solid ground
        // below, then without.
        for (boolean needGround : new boolean[] {true, false})
            for (int ring = 2; ring <= 6; ring++)
                for (int dx = -ring; dx <= ring; dx++)
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Only the outer edge of each square counts: for ring 2 that is the 16
                        // cells where |dx| or |dz| equals 2.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        for (int yOff : new int[] {0, 1, -1, 2}) {
                            Block b = at.getBlock().getRelative(dx, yOff, dz);
                            if (!free(b) || b.isLiquid() || at(b) != null) continue;
                            if (needGround) {
                                Block under = b.getRelative(BlockFace.DOWN);
                                if (!under.getType().isSolid() || at(under) != null) continue;
                            }
                            return b;
                        }
                    }
        return null;
    }

    /**
     * Gold block item whose custom model data string kaiser_lucky selects the model shown by the
     * display.
     */
    private static ItemStack luckyItem() {
        ItemStack item = new ItemStack(Material.GOLD_BLOCK);
        ItemMeta meta = item.getItemMeta();
        CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
        cmd.setStrings(List.of("kaiser_lucky"));
        meta.setCustomModelDataComponent(cmd);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null, placing nothing, when spot finds no position.
     */
    private Lucky spawn(Player player, String viewer) {
        Block at = spot(player);
        if (at == null) return null;
        // Real block, placed without physics updates.
        at.setType(Material.YELLOW_STAINED_GLASS, false);
        World world = at.getWorld();
        Lucky l = new Lucky();
        // Post-increment hands out ids in order; the id also forms the per-block display tag
        // TAG_id.
        l.id = nextId++;
        l.world = world.getUID();
        l.x = at.getX(); l.y = at.getY(); l.z = at.getZ();
        l.viewer = viewer;
        l.created = System.currentTimeMillis();
        // Item display just over full-block size showing the kaiser_lucky model,
        // persistent so it is saved with its chunk.
        ItemDisplay display = world.spawn(at.getLocation().add(0.5, 0.5, 0.5), ItemDisplay.class, d -> {
            d.setItemStack(luckyItem());
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            d.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(1.006f, 1.006f, 1.006f), new AxisAngle4f()));
            // The view range is lowered to 1.5, so the display is only rendered from a shorter
            // distance than the default.
            d.setViewRange(1.5f);
            d.setPersistent(true);
            d.addScoreboardTag(TAG);
            d.addScoreboardTag(TAG + "_" + l.id);
        });
        // Only the display UUID is stored; label stays null for new blocks.
        l.display = display.getUniqueId();
        byPos.put(l.key(), l);
        // Left for the next tick to save rather than written here.
        dirty = true;
        Location particleAt = at.getLocation().add(0.5, 0.5, 0.5);
        world.spawnParticle(Particle.TOTEM_OF_UNDYING, particleAt, 25, 0.3, 0.4, 0.3, 0.25);
        world.playSound(particleAt, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1f);
        return l;
    }

    /**
     * Bukkit.getEntity only finds loaded entities, so visuals in unloaded chunks survive this;
     * onEntities removes them once their chunk loads and no record matches.
     */
    private void removeVisuals(Lucky l) {
        for (UUID id : new UUID[] {l.display, l.label}) {
            if (id == null) continue;
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.remove();
        }
    }

    /**
     * Shared end point of a break, a right-click and the activate command.
     */
    private void activate(Lucky l, Player player, boolean removeBlock) {
        // Removing the record doubles as a once-only guard: a second call for the same block, such
        // as a right-click before the scheduled break task runs, finds nothing and returns.
        if (byPos.remove(l.key()) == null) return;
        dirty = true;
        removeVisuals(l);
        World world = Bukkit.getWorld(l.world);
        // With the world unloaded the record is already gone and the visuals were attempted, but
        // no outcome runs.
        if (world == null) return;
        Block at = world.getBlockAt(l.x, l.y, l.z);
        // Only clears the glass itself; after a break the block is already air and is left alone.
        if (removeBlock && at.getType() == Material.YELLOW_STAINED_GLASS) at.setType(Material.AIR, false);
        Announce.luckyBurst(at.getLocation());
        // A fresh weighted roll each activation; the block's stored viewer name goes into the
        // announcement.
        run(pick(), player, at.getLocation(), l.viewer);
    }

    // ---- table ----
    String reload() {
        // Builds the active table and its sampling arrays and returns a one-line summary for the
        // log or console. Any exception while reading rejects the whole file, and an empty result
        // also falls back to the built-in table with the 70/30 split.
        List<Outcome> table = new ArrayList<>();
        List<String> bad = new ArrayList<>();
        double help = 70, harm = 30;
        String source = "built-in";
        if (tableFile.isFile()) {
            try {
                // Expects an object with optional help and harm shares and a required outcomes
                // array.
                JsonObject doc = JsonParser.parseString(Files.readString(tableFile.toPath())).getAsJsonObject();
                help = doc.has("help") ? doc.get("help").getAsDouble() : 70;
                harm = doc.has("harm") ? doc.get("harm").getAsDouble() : 30;
                // Each row needs id, type, helpful and weight; a missing one throws, and the whole
                // file is rejected.
                for (JsonElement el : doc.getAsJsonArray("outcomes")) {
                    JsonObject o = el.getAsJsonObject();
                    String key = o.get("id").getAsString();
                    String type = o.get("type").getAsString();
                    List<String> items = new ArrayList<>();
                    List<Integer> counts = new ArrayList<>();
                    if (o.has("items"))
                        for (JsonElement it : o.getAsJsonArray("items")) {
                            // Each item is an array [material id, count]; an unknown or non-item
                            // material is listed as bad and skipped while the rest of the row
                            // stays.
                            String id = it.getAsJsonArray().get(0).getAsString();
                            Material mat = Material.matchMaterial(id);
                            if (mat == null || !mat.isItem()) bad.add(key + ":" + id);
                            else {
                                items.add(mat.name());
                                // Counts are clamped to 1..576: 0 becomes 1 and 1000 becomes 576.
                                counts.add(Math.max(1, Math.min(576, it.getAsJsonArray().get(1).getAsInt())));
                            }
                        }
                    String mob = o.has("mob") ? o.get("mob").getAsString() : "";
                    // A mob row whose id resolves to no living entity type is listed as bad and
                    // dropped.
                    if (type.equals("mob") && mobClass(mob) == null) { bad.add(key + ":" + mob); continue; }
                    String preset = o.has("preset") ? o.get("preset").getAsString() : "";
                    // An item row left with no usable item is dropped.
                    if (type.equals("item") && items.isEmpty()) { bad.add(key); continue; }
                    // A negative weight becomes 0, which keeps the row listed but never picked;
                    // count is clamped to 1..20 and defaults to 1.
                    table.add(new Outcome(key, o.get("helpful").getAsBoolean(), Math.max(0, o.get("weight").getAsDouble()),
                        type, preset, o.has("title") ? o.get("title").getAsString() : "", items, counts, mob,
                        o.has("count") ? Math.max(1, Math.min(20, o.get("count").getAsInt())) : 1,
                        o.has("equip") && o.get("equip").getAsBoolean()));
                }
                source = tableFile.getName();
            } catch (Exception ex) {
                plugin.getLogger().warning("lucky_outcomes.json could not be read (" + ex + "): the built-in outcomes are used");
                // Rows read before the failure are discarded, so a partly read file never mixes
                // with the built-ins.
                table.clear();
            }
        }
        if (table.isEmpty()) { table = OUTCOMES; source = "built-in"; help = 70; harm = 30; }

        List<Outcome> helpables = new ArrayList<>(), harmables = new ArrayList<>();
        // Rows with weight 0 are left out of sampling on both sides.
        for (Outcome o : table)
            if (o.weight() > 0) (o.helpful() ? helpables : harmables).add(o);
        double[] helpTotals = new double[helpables.size()], harmTotals = new double[harmables.size()];
        double total = 0;
        // Running totals: weights 10, 5 and 2 give helpTotals [10, 15, 17].
        for (int i = 0; i < helpables.size(); i++) helpTotals[i] = total += helpables.get(i).weight();
        total = 0;
        for (int i = 0; i < harmables.size(); i++) harmTotals[i] = total += harmables.get(i).weight();
        // Fields are only assigned once building has finished, replacing the previous table,
        // weights and shares together.
        active = table;
        helpOut = helpables.toArray(new Outcome[0]);
        harmOut = harmables.toArray(new Outcome[0]);
        helpCum = helpTotals;
        harmCum = harmTotals;
        // Negative shares are treated as 0.
        helpShare = Math.max(0, help);
        harmShare = Math.max(0, harm);
        tableSource = source;
        return "n=" + table.size() + " helpful=" + helpables.size() + " harmful=" + harmables.size()
            + " help=" + helpShare + " harm=" + harmShare + " source=" + source
            + (bad.isEmpty() ? "" : " bad=" + String.join(",", bad));
    }

    Outcome pick() {
        // Fixed helpful/harmful split from the table, weighted within each side.
        double help = helpOut.length > 0 ? helpShare : 0, harm = harmOut.length > 0 ? harmShare : 0;
        // A side with no pickable rows gets share 0, so the other side wins every roll; with
        // neither side pickable the first row of the table is returned.
        if (help + harm <= 0) return active.isEmpty() ? OUTCOMES.get(0) : active.get(0);
        // With shares 70/30, a draw of 0.6 scales to 42, below 70, and picks helpful; 0.8 scales
        // to 80 and picks harmful.
        boolean helpful = rnd.nextDouble() * (help + harm) < help;
        Outcome[] outs = helpful ? helpOut : harmOut;
        double[] cum = helpful ? helpCum : harmCum;
        // Draws a point in [0, total) and binary-searches the running totals. With [10, 15, 17] a
        // draw of 12 is not found and returns -2, giving index 1; an exact hit on 10 returns 0 and
        // steps to index 1.
        int idx = Arrays.binarySearch(cum, rnd.nextDouble() * cum[cum.length - 1]);
        // The min keeps an index past the end inside the array.
        return outs[Math.min(idx >= 0 ? idx + 1 : -idx - 1, outs.length - 1)];
    }

    static Class<? extends LivingEntity> mobClass(String id) {
        // Looks the id up in the minecraft namespace of the entity type registry; returns null for
        // unknown ids and for types with no entity class or one that is not a LivingEntity.
        EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(id));
        if (type == null || type.getEntityClass() == null
            || !LivingEntity.class.isAssignableFrom(type.getEntityClass())) return null;
        return type.getEntityClass().asSubclass(LivingEntity.class);
    }

    /**
     * Searches the current table first and then the built-in list, so built-in keys stay reachable
     * (for example by the test command) while a JSON table is active.
     */
    Outcome findActive(String key) {
        for (Outcome o : active) if (o.key().equals(key)) return o;
        return find(key);
    }

    static Outcome find(String key) {
        for (Outcome o : OUTCOMES) if (o.key().equals(key)) return o;
        return null;
    }

    // ---- running one ----
    private Outcome run(Outcome requested, Player player, Location at, String viewer) {
        // Executes an outcome and keeps whichever one actually ran when execute substitutes a
        // fallback, then announces it, counts it, appends an event line and logs it.
        Outcome out = requested;
        // Reset first so an override from an earlier outcome never carries over.
        titleNow = null;
        try {
            Outcome replaced = execute(requested, player, at);
            if (replaced != null) out = replaced;
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Lucky Block outcome " + requested.key() + " failed: " + ex);
        }
        // Title precedence: execute's override, then the row's own title, then TITLES, then the
        // key upper-cased with an exclamation mark, so an unlisted key foo becomes FOO!.
        String title = titleNow != null ? titleNow
            : out.title() != null && !out.title().isEmpty() ? out.title()
            : TITLES.getOrDefault(out.key(), out.key().toUpperCase() + "!");
        Announce.show(plugin, pack, player, GOLD.contains(out.key()) ? "gold" : out.helpful() ? "good" : "bad",
            title, viewer, "", true, STAY_MS);
        // stats only grows during runtime and resets on restart.
        stats.merge(out.key(), 1L, Long::sum);
        eventSeq++;
        // Fields are joined by colons; spaces in the viewer name become underscores so each event
        // stays one space-free token in the events reply. After appending, the oldest lines are
        // dropped down to 200.
        events.addLast(eventSeq + ":" + out.key() + ":" + (out.helpful() ? "help" : "harm")
            + ":" + Announce.viewer(viewer).replace(' ', '_') + ":" + player.getName());
        while (events.size() > 200) events.removeFirst();
        plugin.getLogger().info("Lucky Block (from " + viewer + ") for " + player.getName() + ": " + out.key());
        return out;
    }

    /**
     * addItem returns the stacks that did not fit; they drop at the player's feet, so a full
     * inventory loses nothing.
     */
    private static void give(Player player, ItemStack... items) {
        for (ItemStack leftover : player.getInventory().addItem(items).values())
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
    }

    private static ItemStack it(Material material, int amount) { return new ItemStack(material, amount); }

    /** A safe standing spot between minDist and maxDist of `from`: solid ground with free
     * legroom. sightFrom non-null additionally requires an unobstructed straight
     * line from sightFrom to the spot's head, so nothing materializes through a
     * wall the player stands against. */
    private Location ground(Location from, double minDist, double maxDist, int minClear, boolean allowLiquid) {
        return ground(from, minDist, maxDist, minClear, allowLiquid, null);
    }

    /**
     * Up to 30 random headings and distances, each tried at 8 heights around from in the order 0,
     * +1, -1 up to +4; returns the first spot whose block below is solid, not magma and not lucky,
     * and whose minClear blocks from the feet up are clear.
     */
    private Location ground(Location from, double minDist, double maxDist, int minClear, boolean allowLiquid, Location sightFrom) {
        World world = from.getWorld();
        for (int i = 0; i < 30; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2, dist = minDist + rnd.nextDouble() * (maxDist - minDist);
            int x = (int) Math.floor(from.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(from.getZ() + Math.sin(angle) * dist);
            for (int yOff : new int[] {0, 1, -1, 2, -2, 3, -3, 4}) {
                int y = from.getBlockY() + yOff;
                // Skips heights where the ground block or the clear column would leave the world.
                if (y - 1 < world.getMinHeight() || y + minClear >= world.getMaxHeight()) continue;
                Block ground = world.getBlockAt(x, y - 1, z);
                // Magma is refused as ground even though it is solid, since it burns whatever
                // stands on it.
                if (!ground.getType().isSolid() || ground.getType() == Material.MAGMA_BLOCK || at(ground) != null) continue;
                boolean clear = true;
                for (int h = 0; h < minClear && clear; h++) {
                    Block b = world.getBlockAt(x, y + h, z);
                    // Water counts as clear only when allowLiquid is set; lava and fire never do.
                    clear = b.isPassable() && (!b.isLiquid() || (allowLiquid && b.getType() == Material.WATER))
                        && b.getType() != Material.LAVA && b.getType() != Material.FIRE;
                }
                // Centered on the block with a random yaw.
                Location spot = new Location(world, x + 0.5, y, z + 0.5, rnd.nextFloat() * 360, 0);
                // Sight is checked at head height: minClear 2 gives a point 1.5 above the feet,
                // minClear 1 gives 0.5.
                if (clear && (sightFrom == null || sees(sightFrom, spot.clone().add(0, Math.min(minClear, 2) - 0.5, 0))))
                    return spot;
            }
        }
        return null;
    }

    /** True when no solid block stands between two points. */
    static boolean sees(Location from, Location to) {
        Vector direction = to.toVector().subtract(from.toVector());
        double length = direction.length();
        // Points closer than 0.2 count as visible without tracing.
        if (length < 0.2) return true;
        // Fluids are never hit and passable blocks are ignored, so only collidable blocks break
        // the line.
        return from.getWorld().rayTraceBlocks(from, direction.normalize(), length,
            FluidCollisionMode.NEVER, true) == null;
    }

    /** A point is usable for an airborne mob when every block of an
     * (2*radius+1)-wide, (height+1)-tall box around it is passable. */
    private static boolean roomFor(Location at, int radius, int height) {
        World world = at.getWorld();
        // Also false when the block under the point would be below the world or the box would
        // reach the build limit.
        if (at.getBlockY() - 1 < world.getMinHeight() || at.getBlockY() + height >= world.getMaxHeight()) return false;
        // radius 2 and height 4 check 5 x 5 x 5 = 125 blocks; radius 1 and height 1 check 3 x 2 x
        // 3.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = 0; dy <= height; dy++)
                for (int dz = -radius; dz <= radius; dz++)
                    if (!at.clone().add(dx, dy, dz).getBlock().isPassable()) return false;
        return true;
    }

    // ---- mob/ally helpers ----
    private <T extends LivingEntity> int mobs(Player player, Class<T> type, int requested, int minClear, Consumer<T> prepare) {
        // Spawns up to requested mobs one at a time, each with its own spot search, and returns
        // how many spawned.
        int spawned = 0;
        for (int i = 0; i < requested; i++) {
            // First 3 to 7 blocks away and visible from the eyes, water allowed only for drowned;
            // failing that 1.5 to 3 blocks away with water allowed.
            Location near = ground(player.getLocation(), 3, 7, minClear, type == Drowned.class, player.getEyeLocation());
            if (near == null) near = ground(player.getLocation(), 1.5, 3, minClear, true, player.getEyeLocation());
            if (near == null) continue;
            // Tags and prepare are applied inside the spawn consumer, before the entity enters the
            // world.
            T mob = player.getWorld().spawn(near, type, entity -> {
                entity.addScoreboardTag(MOB_TAG);
                // Undead don't burn in daylight; hoglins and piglins don't zombify.
                if (entity instanceof Zombie z) z.setShouldBurnInDay(false);
                if (entity instanceof AbstractSkeleton s) s.setShouldBurnInDay(false);
                if (entity instanceof Phantom p) p.setShouldBurnInDay(false);
                if (entity instanceof Hoglin h) h.setImmuneToZombification(true);
                if (entity instanceof PiglinAbstract p) p.setImmuneToZombification(true);
                if (prepare != null) prepare.accept(entity);
            });
            // Set after spawning so each mob goes straight for the player.
            if (mob instanceof Mob m) m.setTarget(player);
            // Tracked for MOB_LIFE_S seconds; beyond MAX_MOBS the oldest tracked mob is removed.
            track(mob, MOB_LIFE_S, "mob");
            spawned++;
        }
        return spawned;
    }

    /** A spawn that found no space must never hand the player a dud: fall back
     * to a silverfish swarm, and failing that a knockback blast. Returns the
     * surrogate outcome, or null when the real one spawned. */
    private <T extends LivingEntity> Outcome spawnOr(Player player, Location at, Class<T> type,
                                                     int requested, int minClear, Consumer<T> prepare) {
        // null tells run that the requested outcome ran as asked.
        if (mobs(player, type, requested, minClear, prepare) > 0) return null;
        // Skipped when silverfish were what failed, since the same search would run again.
        if (type != Silverfish.class && mobs(player, Silverfish.class, 8, 1, null) > 0) return find("silverfish");
        Outcome boom = execute(find("knockback_blast"), player, at);
        // knockback_blast returns null from execute, so find supplies the row to report.
        return boom != null ? boom : find("knockback_blast");
    }

    private void track(Entity entity, int lifeSeconds, String kind) {
        // Deadline in epoch milliseconds: 240 seconds become 240000 ms after now.
        temps.addLast(new Temp(entity.getUniqueId(), System.currentTimeMillis() + lifeSeconds * 1000L, kind));
        // Kinds other than mob and wolf use the golem cap.
        int cap = kind.equals("mob") ? MAX_MOBS : kind.equals("wolf") ? MAX_WOLVES : MAX_GOLEMS;
        List<Temp> same = new ArrayList<>();
        for (Temp temp : temps) if (temp.kind().equals(kind)) same.add(temp);
        // Removes the oldest entries beyond the cap: with MAX_WOLVES 6 and 8 wolves tracked, k
        // runs 0 and 1 and the two oldest go.
        for (int k = 0; k < same.size() - cap; k++) {
            Entity oldest = Bukkit.getEntity(same.get(k).entity());
            if (oldest != null) oldest.remove();
            temps.remove(same.get(k));
        }
    }

    /**
     * Placed with physics; tick or shutdown turns it back into air once the deadline passes,
     * provided it still holds that material.
     */
    private void tempBlock(Block block, Material material, int lifeSeconds) {
        block.setType(material);
        tempBlocks.add(new TempBlock(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(),
            material, System.currentTimeMillis() + lifeSeconds * 1000L));
    }

    /**
     * Blocks floor_collapse may delete: solid, not protected, not lucky, not a tile entity, and
     * hardness from 0 up to but not including 50; unbreakable blocks have negative hardness and
     * are excluded.
     */
    private static boolean ordinary(Block b, LuckyBlocks registry) {
        Material type = b.getType();
        return !type.isAir() && !b.isLiquid() && type.isSolid() && !ChunkDeleter.PROTECTED.contains(type)
            && registry.at(b) == null && !(b.getState() instanceof TileState)
            && type.getHardness() >= 0 && type.getHardness() < 50;
    }

    /** Drops a falling block onto `at` from the top of the free column above it,
     * at most `maxHigh` up; nothing when fewer than 2 blocks are free. */
    private void dropBlock(Location at, Material material, int maxHigh) {
        Block block = at.getBlock();
        // Counts free, non-liquid blocks above the target, up to maxHigh: with maxHigh 5 over open
        // air, high reaches 5 and the block falls from 5 up.
        int high = 0;
        while (high < maxHigh && block.getRelative(0, high + 1, 0).isPassable() && !block.getRelative(0, high + 1, 0).isLiquid()) high++;
        if (high < 2) return;
        at.getWorld().spawnFallingBlock(block.getRelative(0, high, 0).getLocation().add(0.5, 0, 0.5),
            material.createBlockData());
    }

    /**
     * A spot 0.6 x dist to dist away and in view of the eyes; falls back to the player's own
     * position, so callers always get a location.
     */
    private Location near(Player player, double dist) {
        Location spot = ground(player.getLocation(), dist * 0.6, dist, 1, false, player.getEyeLocation());
        return spot != null ? spot : player.getLocation();
    }

    /**
     * Performs one outcome and returns a substitute when a fallback ran instead, or null when the
     * requested one ran. Item and mob rows are handled first; every other row dispatches on its
     * preset, and an unknown preset does nothing.
     */
    private Outcome execute(Outcome out, Player player, Location at) {
        PlayerInventory inv = player.getInventory();
        World world = player.getWorld();
        Location pp = player.getLocation();

        if (out.type().equals("item")) {
            for (int i = 0; i < out.items().size(); i++) {
                // items holds Material names written by reload, so valueOf resolves them.
                Material material = Material.valueOf(out.items().get(i));
                ItemStack stack = new ItemStack(material, out.counts().get(i));
                // With equip, a single armor piece goes on only when its slot is empty;
                // otherwise it is given like any other item.
                EquipmentSlot slot = out.equip() ? material.getEquipmentSlot() : EquipmentSlot.HAND;
                // HAND stands for not worn when equip is off, so every such stack goes through
                // give.
                boolean worn = slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST
                    || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
                ItemStack cur = worn ? inv.getItem(slot) : null;
                // Only a single item goes into an empty armor slot; a stack of more than one is
                // always given instead.
                if (worn && (cur == null || cur.getType().isAir()) && stack.getAmount() == 1) inv.setItem(slot, stack);
                else give(player, stack);
            }
            return null;
        }
        if (out.type().equals("mob")) {
            Class<? extends LivingEntity> type = mobClass(out.mob());
            // A row whose mob no longer resolves runs silently and reports itself.
            if (type == null) return null;
            // Blocks of headroom each mob needs at its spawn spot.
            int clear = switch (out.mob()) {
                case "wither_skeleton", "enderman", "ravager", "creaking", "iron_golem" -> 3;
                case "silverfish", "endermite", "cave_spider", "vex" -> 1;
                default -> 2;
            };
            // Single-element array so the lambda can count: the first drowned gets a trident, the
            // rest iron swords.
            int[] tridents = {0};
            return spawnOr(player, at, type, out.count(), clear, entity -> {
                // Slimes are forced to size 2, and zombie kinds other than drowned are made
                // adults.
                if (entity instanceof Slime s) s.setSize(2);
                if (entity instanceof Zombie z && !(entity instanceof Drowned)) z.setAdult();
                if (entity instanceof Drowned d && d.getEquipment() != null) {
                    d.getEquipment().setItemInMainHand(it(tridents[0]++ == 0 ? Material.TRIDENT : Material.IRON_SWORD, 1));
                    // Drop chance 0, so the weapon never drops on death.
                    d.getEquipment().setItemInMainHandDropChance(0);
                }
            });
        }

        switch (out.preset()) {
            case "wood_supply" -> give(player, it(Material.OAK_LOG, 32));
            case "plank_supply" -> give(player, it(Material.OAK_PLANKS, 64));
            case "stone_supply" -> give(player, it(Material.COBBLESTONE, 64));
            case "dirt_supply" -> give(player, it(Material.DIRT, 48));
            case "ladder_supply" -> give(player, it(Material.LADDER, 32), it(Material.OAK_PLANKS, 16));
            case "scaffolding_supply" -> give(player, it(Material.SCAFFOLDING, 32));
            case "torch_supply" -> give(player, it(Material.TORCH, 24), it(Material.COAL, 12));
            case "starter_station" -> give(player, it(Material.CRAFTING_TABLE, 1), it(Material.FURNACE, 1), it(Material.COAL, 12));
            case "stone_tools" -> give(player, it(Material.STONE_PICKAXE, 1), it(Material.STONE_AXE, 1), it(Material.STONE_SWORD, 1));
            case "iron_pickaxe" -> give(player, it(Material.IRON_PICKAXE, 1));
            case "iron_axe" -> give(player, it(Material.IRON_AXE, 1));
            case "iron_sword" -> give(player, it(Material.IRON_SWORD, 1));
            case "mining_tools" -> give(player, it(Material.IRON_SHOVEL, 1), it(Material.TORCH, 16));
            case "diamond_pickaxe" -> give(player, it(Material.DIAMOND_PICKAXE, 1));
            case "diamond_axe" -> give(player, it(Material.DIAMOND_AXE, 1));
            case "diamond_sword" -> give(player, it(Material.DIAMOND_SWORD, 1));
            case "bow_arrows" -> give(player, it(Material.BOW, 1), it(Material.ARROW, 24));
            case "crossbow" -> give(player, it(Material.CROSSBOW, 1), it(Material.ARROW, 16));
            case "sword_shield" -> give(player, it(Material.IRON_SWORD, 1), it(Material.SHIELD, 1));
            case "bread_supply" -> give(player, it(Material.BREAD, 16));
            case "steak_supply" -> give(player, it(Material.COOKED_BEEF, 12));
            case "chicken_supply" -> give(player, it(Material.COOKED_CHICKEN, 12));
            case "golden_carrots" -> give(player, it(Material.GOLDEN_CARROT, 16));
            case "golden_apple" -> give(player, it(Material.GOLDEN_APPLE, 1));
            case "double_golden_apple" -> give(player, it(Material.GOLDEN_APPLE, 2));
            case "water_bucket" -> give(player, it(Material.WATER_BUCKET, 1));
            case "lava_bucket" -> give(player, it(Material.LAVA_BUCKET, 1));
            case "iron_supplies" -> give(player, it(Material.IRON_INGOT, 12), it(Material.COAL, 16));
            case "diamonds" -> give(player, it(Material.DIAMOND, 3));
            case "gold_supplies" -> give(player, it(Material.GOLD_INGOT, 12));
            case "obsidian" -> give(player, it(Material.OBSIDIAN, 10));
            case "portal_supplies" -> give(player, it(Material.FLINT_AND_STEEL, 1), it(Material.OBSIDIAN, 6));
            case "ender_pearls" -> give(player, it(Material.ENDER_PEARL, 2));
            case "eye_of_ender" -> give(player, it(Material.ENDER_EYE, 1));
            case "blaze_rods" -> give(player, it(Material.BLAZE_ROD, 2));
            case "beds" -> give(player, it(Material.RED_BED, 4));

            // put the armor on when its slot is empty, otherwise it is given like other loot.
            case "iron_armor_piece", "diamond_armor_piece" -> {
                boolean diamond = out.preset().startsWith("diamond");
                Material[] selection = diamond
                    ? new Material[] {Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS}
                    : new Material[] {Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS};
                // One of the four slots at random; the index drives the material, the title and
                // the slot together.
                int index = rnd.nextInt(4);
                titleNow = (diamond ? "DIAMOND " : "IRON ") + new String[] {"HELMET!", "CHESTPLATE!", "LEGGINGS!", "BOOTS!"}[index];
                ItemStack armor = it(selection[index], 1);
                ItemStack equipped = switch (index) {
                    case 0 -> inv.getHelmet();
                    case 1 -> inv.getChestplate();
                    case 2 -> inv.getLeggings();
                    default -> inv.getBoots();
                };
                // An occupied slot is left as it is and the piece goes to the inventory instead.
                if (equipped == null || equipped.getType().isAir()) switch (index) {
                    case 0 -> inv.setHelmet(armor);
                    case 1 -> inv.setChestplate(armor);
                    case 2 -> inv.setLeggings(armor);
                    default -> inv.setBoots(armor);
                } else give(player, armor);
            }

            case "wolf_bodyguards" -> {
                for (int i = 0; i < 2; i++) {
                    // near falls back to the player's own spot, so both wolves always spawn.
                    Wolf wolf = world.spawn(near(player, 3), Wolf.class, w -> {
                        w.setTamed(true);
                        // Owned by the player and not sitting, so they follow and fight; they
                        // carry ALLY_TAG and are tracked for ALLY_LIFE_S.
                        w.setOwner(player);
                        w.setSitting(false);
                        w.addScoreboardTag(ALLY_TAG);
                    });
                    track(wolf, ALLY_LIFE_S, "wolf");
                }
            }
            case "iron_golem" -> {
                // The golem needs 3 blocks of headroom 2 to 5 blocks away in view; without one,
                // two wolves are given and reported instead.
                Location spot = ground(pp, 2, 5, 3, false, player.getEyeLocation());
                if (spot == null) { execute(find("wolf_bodyguards"), player, at); return find("wolf_bodyguards"); }
                // Marked as player-created.
                IronGolem golem = world.spawn(spot, IronGolem.class, g -> { g.setPlayerCreated(true); g.addScoreboardTag(ALLY_TAG); });
                track(golem, ALLY_LIFE_S, "golem");
            }

            // Arguments: mob class, how many, headroom and an optional prepare step; spawnOr
            // supplies the fallback when none fits.
            case "creeper" -> { return spawnOr(player, at, Creeper.class, 1, 2, null); }
            case "creeper_pair" -> { return spawnOr(player, at, Creeper.class, 2, 2, null); }
            case "creeper_ambush" -> { return spawnOr(player, at, Creeper.class, 3, 2, null); }
            case "zombies" -> { return spawnOr(player, at, Zombie.class, 3, 2, entity -> entity.setAdult()); }
            case "zombie_horde" -> { return spawnOr(player, at, Zombie.class, 6, 2, entity -> entity.setAdult()); }
            case "baby_zombies" -> { return spawnOr(player, at, Zombie.class, 2, 1, entity -> entity.setBaby()); }
            case "skeletons" -> { return spawnOr(player, at, Skeleton.class, 3, 2, null); }
            case "skeleton_squad" -> { return spawnOr(player, at, Skeleton.class, 5, 2, null); }
            case "spiders" -> { return spawnOr(player, at, Spider.class, 4, 1, null); }
            case "cave_spiders" -> { return spawnOr(player, at, CaveSpider.class, 3, 1, null); }
            case "silverfish" -> { return spawnOr(player, at, Silverfish.class, 8, 1, null); }
            case "endermites" -> { return spawnOr(player, at, Endermite.class, 6, 1, null); }
            case "slimes" -> { return spawnOr(player, at, Slime.class, 2, 2, slime -> slime.setSize(2)); }
            case "magma_cubes" -> { return spawnOr(player, at, MagmaCube.class, 2, 2, cube -> cube.setSize(2)); }
            case "drowned" -> {
                int[] tridents = {0};
                return spawnOr(player, at, Drowned.class, 2, 2, drowned -> {
                    if (drowned.getEquipment() != null) {
                        drowned.getEquipment().setItemInMainHand(it(tridents[0]++ == 0 ? Material.TRIDENT : Material.IRON_SWORD, 1));
                        drowned.getEquipment().setItemInMainHandDropChance(0);
                    }
                });
            }
            case "husks" -> { return spawnOr(player, at, Husk.class, 3, 2, null); }
            case "strays" -> { return spawnOr(player, at, Stray.class, 3, 2, null); }
            case "bogged" -> { return spawnOr(player, at, Bogged.class, 3, 2, null); }
            case "witch" -> { return spawnOr(player, at, Witch.class, 1, 2, null); }
            case "blazes" -> { return spawnOr(player, at, Blaze.class, 2, 2, null); }
            case "ghast" -> {
                Location spot = null;
                // scan from 10 blocks above the player down to 5.
                for (int up = 10; up >= 5 && spot == null; up--) {
                    Location candidate = pp.clone().add(0, up, 0);
                    // 5x5x5 of clear air and a straight view, so the big ghast
                    // does not spawn inside blocks or behind a wall.
                    if (!roomFor(candidate, 2, 4) || !sees(player.getEyeLocation(), candidate.clone().add(0, 2, 0))) continue;
                    spot = candidate;
                }
                if (spot == null) {
                    // Blazes stand in when no airspace fits; a failed blaze spawn falls back
                    // further through spawnOr.
                    Outcome retry = execute(find("blazes"), player, at);
                    return retry != null ? retry : find("blazes");
                }
                Ghast ghast = world.spawn(spot, Ghast.class, g -> g.addScoreboardTag(MOB_TAG));
                // Targeting is set after spawning so the ghast attacks at once.
                ghast.setTarget(player);
                track(ghast, MOB_LIFE_S, "mob");
            }
            case "wither_skeleton" -> { return spawnOr(player, at, WitherSkeleton.class, 1, 3, null); }
            case "piglin_brute" -> { return spawnOr(player, at, PiglinBrute.class, 1, 2, null); }
            case "hoglins" -> { return spawnOr(player, at, Hoglin.class, 2, 2, null); }
            case "pillagers" -> { return spawnOr(player, at, Pillager.class, 3, 2, null); }
            case "vindicator" -> { return spawnOr(player, at, Vindicator.class, 1, 2, null); }
            case "ravager" -> {
                // A ravager needs 3 blocks of headroom; without room a vindicator substitutes,
                // which can fall back further itself.
                if (mobs(player, Ravager.class, 1, 3, null) == 0) {
                    Outcome retry = execute(find("vindicator"), player, at);
                    return retry != null ? retry : find("vindicator");
                }
            }
            // Up to three phantoms in clear air 8 down to 3 blocks above the player.
            case "phantoms" -> {
                int spawned = 0;
                for (int i = 0; i < 3; i++) {
                    Location spot = null;
                    for (int up = 8; up >= 3 && spot == null; up--) {
                        // Random horizontal offset from -3 to 3 on each axis, redrawn at every
                        // height tried.
                        Location candidate = pp.clone().add(rnd.nextInt(7) - 3, up, rnd.nextInt(7) - 3);
                        // Needs a 3 x 2 x 3 box of passable blocks and a clear line from the eyes.
                        if (!roomFor(candidate, 1, 1) || !sees(player.getEyeLocation(), candidate)) continue;
                        spot = candidate;
                    }
                    if (spot == null) continue;
                    Phantom ph = world.spawn(spot, Phantom.class, p -> { p.addScoreboardTag(MOB_TAG); p.setShouldBurnInDay(false); });
                    ph.setTarget(player);
                    track(ph, MOB_LIFE_S, "mob");
                    spawned++;
                }
                if (spawned == 0) {
                    // Cave spiders stand in when no phantom found room.
                    Outcome retry = execute(find("cave_spiders"), player, at);
                    return retry != null ? retry : find("cave_spiders");
                }
            }
            case "shulker" -> { return spawnOr(player, at, Shulker.class, 1, 1, null); }
            case "breeze" -> { return spawnOr(player, at, Breeze.class, 1, 2, null); }

            case "tnt", "double_tnt" -> {
                // One TNT for tnt, two for double_tnt.
                int count = out.preset().equals("tnt") ? 1 : 2;
                for (int i = 0; i < count; i++) {
                    // Each lands 1.8 to 3 blocks away in view, or at the player's feet; the fuse
                    // of 60 ticks is three seconds.
                    world.spawn(near(player, 3), TNTPrimed.class, tnt -> tnt.setFuseTicks(60));
                }
            }
            // The anvil falls onto the player's block from up to 5 above, or not at all with under
            // 2 free blocks overhead.
            case "falling_anvil" -> dropBlock(pp, Material.ANVIL, 5);
            case "cobweb_trap" -> {
                Block from = pp.getBlock();
                for (int level = 0; level <= 1; level++)
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++) {
                            // Only air cells in the 3 x 3 around the feet and the layer above get
                            // cobwebs, for 8 seconds; the player's own two cells are included.
                            Block around = from.getRelative(dx, level, dz);
                            if (around.getType().isAir()) tempBlock(around, Material.COBWEB, 8);
                        }
            }
            case "lava_trap" -> {
                // two short-lived lava blocks near the player; a knockback blast
                // when there is no room for any.
                int placed = 0;
                for (int i = 0; i < 2; i++) {
                    // Lava 2 to 3 blocks away without a sight check, lasting 6 seconds.
                    Location spot = ground(pp, 2, 3, 1, false);
                    if (spot == null) continue;
                    tempBlock(spot.getBlock(), Material.LAVA, 6);
                    placed++;
                }
                if (placed == 0) {
                    Outcome boom = execute(find("knockback_blast"), player, at);
                    return boom != null ? boom : find("knockback_blast");
                }
            }

            case "floor_collapse" -> {
                Block from = pp.getBlock();
                int depth = 3, open = 0;
                // 3 deep, but only 1 when more than 5 of the blocks 4 to 12 below
                // the player are open, so the floor doesn't drop into a cavity.
                for (int probe = 4; probe <= 12; probe++) {
                    Block seen = from.getRelative(0, -probe, 0);
                    // Probes below the world bottom count as open. Example: 6 of the 9 probes open
                    // gives a collapse 1 deep.
                    if (seen.getY() < world.getMinHeight() || seen.isPassable()) open++;
                }
                if (open > 5) depth = 1;
                for (int down = 1; down <= depth; down++)
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++) {
                            Block toRemove = from.getRelative(dx, -down, dz);
                            // Digs the 3 x 3 under the feet to the chosen depth; only ordinary
                            // blocks above the world's lowest layer are removed.
                            if (toRemove.getY() > world.getMinHeight() && ordinary(toRemove, this)) toRemove.setType(Material.AIR);
                        }
            }
            case "knockback_blast" -> {
                Location center = at.clone().add(0.5, 0.5, 0.5);
                // Power 1.6 with no fire and no block damage; it hurts and pushes nearby entities.
                world.createExplosion(center, 1.6f, false, false);
                // Horizontal direction from the block center to the player; when the player stands
                // on the center, backwards from the facing, and failing that +X.
                Vector away = pp.toVector().subtract(center.toVector()).setY(0);
                if (away.lengthSquared() < 1e-3) away = pp.getDirection().multiply(-1).setY(0);
                if (away.lengthSquared() < 1e-3) away = new Vector(1, 0, 0);
                // Launches the player at 1.8 horizontally and 0.6 upward.
                player.setVelocity(away.normalize().multiply(1.8).setY(0.6));
            }
            case "arrow_volley" -> {
                Location eye = player.getEyeLocation();
                for (int i = 0; i < 6; i++) {
                    Location top = null;
                    // start 4 to 6 blocks above the eyes in open, non-liquid air.
                    for (int tries = 0; tries < 8 && top == null; tries++) {
                        // X and Z offset from -4 to 4, height 4 to 6 above the eyes.
                        Location candidate = eye.clone().add(rnd.nextInt(9) - 4, 4 + rnd.nextInt(3), rnd.nextInt(9) - 4);
                        if (candidate.getBlock().isPassable() && !candidate.getBlock().isLiquid()) top = candidate;
                    }
                    // After 8 misses the arrow starts 2 above the eyes.
                    if (top == null) top = eye.clone().add(0, 2, 0);
                    Vector direction = eye.toVector().subtract(top.toVector()).normalize();
                    // Aimed at the eyes and started 0.6 along that path, with speed 1.4 and spread
                    // 4.
                    Arrow arrow = world.spawnArrow(top.add(direction.clone().multiply(0.6)), direction, 1.4f, 4f);
                    arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
                    // Arrows cannot be picked up and deal 2 damage each.
                    arrow.setDamage(2);
                }
            }
            case "falling_gravel" -> {
                // The Nether always gets gravel; elsewhere gravel or sand at even odds, the same
                // material for all eight columns.
                Material material = world.getEnvironment() == World.Environment.NETHER
                    ? Material.GRAVEL : (rnd.nextBoolean() ? Material.GRAVEL : Material.SAND);
                // The eight columns around the player, not the player's own; each drops from up to
                // 6 above.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        if (dx != 0 || dz != 0) dropBlock(pp.clone().add(dx, 0, dz), material, 6);
            }
            // Strikes within one block of the player on each horizontal axis.
            case "lightning" -> world.strikeLightning(pp.clone().add(rnd.nextDouble() * 2 - 1, 0, rnd.nextDouble() * 2 - 1));
            default -> { }
        }
        return null;
    }

    // ---- events ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // ignoreCancelled means a cancelled break never triggers the block.
        Lucky l = at(event.getBlock());
        if (l == null) return;
        // The glass yields no drops and no experience.
        event.setDropItems(false);
        event.setExpToDrop(0);
        Player player = event.getPlayer();
        // Runs on the next tick, after the break has finished. The entry stays registered until
        // then (marked broken, so the tick's reaper leaves it), and activate's type check skips
        // clearing the already broken block.
        l.broken = true;
        Bukkit.getScheduler().runTask(plugin, () -> activate(l, player, true));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        if (event.getHand() != EquipmentSlot.HAND) return; // the off-hand event would fire it again
        Lucky l = at(event.getClickedBlock());
        if (l == null) return;
        // Cancelled so the click does nothing else, such as placing a held block.
        event.setCancelled(true);
        activate(l, event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onExplode(EntityExplodeEvent event) {
        // Lucky blocks are taken out of the explosion's block list, so the glass and its record
        // survive.
        if (!byPos.isEmpty()) event.blockList().removeIf(b -> at(b) != null);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!byPos.isEmpty()) event.blockList().removeIf(b -> at(b) != null);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPiston(BlockPistonExtendEvent event) {
        // Any lucky block among the moved blocks cancels the whole push.
        if (!byPos.isEmpty() && event.getBlocks().stream().anyMatch(b -> at(b) != null)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPistonBack(BlockPistonRetractEvent event) {
        // Any lucky block among the pulled blocks cancels the whole retraction.
        if (!byPos.isEmpty() && event.getBlocks().stream().anyMatch(b -> at(b) != null)) event.setCancelled(true);
    }

    /** On chunk load: removes temp mobs and allies that are no longer tracked,
     * old labels and displays without a live block, and resets display glow
     * and brightness. */
    @EventHandler
    public void onEntities(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            Set<String> tags = entity.getScoreboardTags();
            // Tagged mobs and allies that temps does not track are removed; temps lives in memory
            // only, so after a restart every tagged leftover goes.
            if ((tags.contains(MOB_TAG) || tags.contains(ALLY_TAG))
                && temps.stream().noneMatch(t -> t.entity().equals(entity.getUniqueId()))) {
                entity.remove();
                continue;
            }
            if (!tags.contains(TAG)) continue;
            Lucky block = null;
            // Finds the record whose display or label is this entity by scanning all records.
            for (Lucky l : byPos.values()) {
                if (entity.getUniqueId().equals(l.display)) { block = l; break; }
                if (entity.getUniqueId().equals(l.label)) {
                    block = l;
                    l.label = null; // labels are no longer used
                    dirty = true;
                    entity.remove();
                    break;
                }
            }
            // A tagged display with no live record is a leftover of a removed block.
            if (block == null && !entity.isDead()) { entity.remove(); continue; }
            if (entity instanceof Display e && e.isGlowing()) e.setGlowing(false);
            if (entity instanceof ItemDisplay i && i.getBrightness() != null) i.setBrightness(null);
        }
    }

    private void tick() {
        // Runs once per second from the timer set up in enable.
        long now = System.currentTimeMillis();
        // particles on blocks in loaded chunks with a player within 32 blocks
        for (Lucky l : byPos.values()) {
            World world = Bukkit.getWorld(l.world);
            // Chunk coordinates are block coordinates shifted right by 4; blocks in unloaded
            // chunks are skipped so the tick never loads chunks.
            if (world == null || !world.isChunkLoaded(l.x >> 4, l.z >> 4)) continue;
            Location at = new Location(world, l.x + 0.5, l.y + 0.5, l.z + 0.5);
            boolean near = false;
            // 1024 is 32 squared, so only players within 32 blocks make the block sparkle.
            for (Player player : world.getPlayers())
                if (player.getLocation().distanceSquared(at) < 1024) { near = true; break; }
            if (near) world.spawnParticle(Particle.WAX_ON, at, 3, 0.45, 0.45, 0.45, 0.4);
        }
        // temporary things
        for (Iterator<Temp> it = temps.iterator(); it.hasNext(); ) {
            Temp t = it.next();
            Entity entity = Bukkit.getEntity(t.entity());
            // A missing entity (unloaded or gone) stays tracked until its deadline, so onEntities
            // keeps it when its chunk returns; a dead one is dropped at once.
            if (entity == null || entity.isDead()) { if (entity != null || now > t.until()) it.remove(); continue; }
            // An expired living entity is removed from the world and from temps.
            if (now > t.until()) { entity.remove(); it.remove(); }
        }
        for (Iterator<TempBlock> it = tempBlocks.iterator(); it.hasNext(); ) {
            TempBlock t = it.next();
            if (now < t.until()) continue;
            World world = Bukkit.getWorld(t.world());
            // Expired blocks in unloaded chunks wait for their chunk; those whose world is no
            // longer loaded are forgotten.
            if (world == null || !world.isChunkLoaded(t.x() >> 4, t.z() >> 4)) {
                if (world == null) it.remove();
                continue;
            }
            Block block = world.getBlockAt(t.x(), t.y(), t.z());
            // Reverts only when nothing has replaced the temporary material.
            if (block.getType() == t.placed()) block.setType(Material.AIR);
            it.remove();
        }
        // reap broken blocks / their displays
        for (Iterator<Lucky> it = byPos.values().iterator(); it.hasNext(); ) {
            Lucky l = it.next();
            World world = Bukkit.getWorld(l.world);
            if (world == null || !world.isChunkLoaded(l.x >> 4, l.z >> 4)) continue;
            // A record stays while its glass stands or a break is pending; otherwise the glass
            // went some other way, and the record and its visuals go too.
            if (l.broken || world.getBlockAt(l.x, l.y, l.z).getType() == Material.YELLOW_STAINED_GLASS) continue;
            removeVisuals(l);
            it.remove();
            dirty = true;
        }
        // Writes at most once per tick run, only when something changed.
        if (dirty) save();
    }

    // ---- console ----
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Replies are single lines starting with a status word such as LUCKY, ERR or EVENTS, for
        // console or RCON scripts; players are always refused.
        if (sender instanceof Player) { sender.sendMessage("Console / RCON only."); return true; }
        if (args.length == 0) { sender.sendMessage("ERR usage: ttlucky spawn|test|activate|list|clear|events|outcomes|config|temps"); return true; }
        switch (args[0]) {
            case "spawn" -> {
                Player player = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (player == null) { sender.sendMessage("LUCKY wait offline"); return true; }
                if (player.isDead()) { sender.sendMessage("LUCKY wait dead"); return true; }
                // Any remaining arguments are joined with spaces and passed through
                // Announce.viewer as the block's viewer name.
                Lucky l = spawn(player, args.length > 2 ? Announce.viewer(String.join(" ", Arrays.copyOfRange(args, 2, args.length))) : "");
                if (l == null) { sender.sendMessage("LUCKY wait no_space"); return true; }
                World world = Bukkit.getWorld(l.world);
                sender.sendMessage("LUCKY spawned id=" + l.id + " at=" + l.x + "," + l.y + "," + l.z
                    + " world=" + (world == null ? "?" : world.getName()) + " pack=" + pack.state(player));
            }
            case "test" -> {
                Player player = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (player == null || player.isDead()) { sender.sendMessage("ERR no live player"); return true; }
                // A missing third argument or random rolls normally; anything else is looked up by
                // findActive.
                Outcome which = args.length > 2 && !"random".equals(args[2]) ? findActive(args[2]) : pick();
                if (which == null) { sender.sendMessage("ERR unknown outcome " + args[2]); return true; }
                String viewer = args.length > 3 ? Announce.viewer(String.join(" ", Arrays.copyOfRange(args, 3, args.length))) : "TEST";
                // Plays the burst at the block 2 ahead of the player horizontally, where a real
                // block might stand.
                Announce.luckyBurst(player.getLocation().add(player.getLocation().getDirection().setY(0).normalize().multiply(2)).getBlock().getLocation());
                // The player's own block stands in as the block position for outcomes that use it.
                Outcome real = run(which, player, player.getLocation().getBlock().getLocation(), viewer);
                // Reference comparison reveals when a fallback replaced the requested outcome.
                sender.sendMessage("LUCKY outcome=" + real.key() + (real == which ? "" : " (instead of " + which.key() + ")"));
            }
            case "activate" -> {
                Player player = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                Lucky l = null;
                // Matches the id as text; with no id argument l stays null and the error is sent.
                for (Lucky candidate : byPos.values()) if (args.length > 1 && String.valueOf(candidate.id).equals(args[1])) l = candidate;
                if (l == null || player == null) { sender.sendMessage("ERR unknown lucky block or player"); return true; }
                // eventSeq only grows when run ran, so an activation that ran no outcome reports
                // -.
                int before = eventSeq;
                activate(l, player, true);
                sender.sendMessage("LUCKY activated id=" + l.id + " event=" + (eventSeq > before ? events.peekLast() : "-"));
            }
            case "list" -> {
                StringBuilder line = new StringBuilder("LUCKY n=" + byPos.size());
                for (Lucky l : byPos.values()) {
                    World world = Bukkit.getWorld(l.world);
                    line.append(' ').append(l.id).append('@').append(world == null ? "?" : world.getName())
                        .append(':').append(l.x).append(',').append(l.y).append(',').append(l.z);
                }
                sender.sendMessage(line.toString());
            }
            case "clear" -> {
                int n = byPos.size();
                // Glass is cleared only in loaded worlds, but every record is dropped either way
                // and the file is written at once.
                for (Lucky l : new ArrayList<>(byPos.values())) {
                    removeVisuals(l);
                    World world = Bukkit.getWorld(l.world);
                    if (world != null) {
                        Block b = world.getBlockAt(l.x, l.y, l.z);
                        if (b.getType() == Material.YELLOW_STAINED_GLASS) b.setType(Material.AIR, false);
                    }
                }
                byPos.clear();
                save();
                sender.sendMessage("LUCKY cleared " + n);
            }
            case "temps" -> {
                int mobs = 0, wolves = 0, golems = 0, targeting = 0;
                for (Temp t : temps) {
                    Entity entity = Bukkit.getEntity(t.entity());
                    if (entity == null) continue;
                    // Counts only entities currently loaded; kinds other than mob and wolf count
                    // as golems.
                    switch (t.kind()) { case "mob" -> mobs++; case "wolf" -> wolves++; default -> golems++; }
                    if (t.kind().equals("mob") && entity instanceof Mob m && m.getTarget() instanceof Player) targeting++;
                }
                sender.sendMessage("TEMPS mobs=" + mobs + " wolves=" + wolves + " golems=" + golems
                    + " blocks=" + tempBlocks.size() + " targeting=" + targeting);
            }
            case "events" -> {
                int after = 0;
                // A malformed number means 0, which lists events from the oldest stored.
                try { after = Integer.parseInt(args.length > 1 ? args[1] : "0"); } catch (NumberFormatException ignored) { }
                StringBuilder line = new StringBuilder("EVENTS last=" + eventSeq);
                int shown = 0;
                for (String event : events) {
                    // The sequence number is the text before the first colon.
                    int seq = Integer.parseInt(event.substring(0, event.indexOf(':')));
                    if (seq <= after) continue;
                    // At most 40 events per reply, oldest first, so a caller pages forward by
                    // passing the last sequence it saw.
                    if (shown++ >= 40) break;
                    line.append(' ').append(event);
                }
                sender.sendMessage(line.toString());
            }
            case "roll" -> {
                int total = 1000;
                // Simulates pick without running anything; n is clamped to 1..200000 and malformed
                // input keeps 1000.
                try { total = Math.max(1, Math.min(200000, Integer.parseInt(args.length > 1 ? args[1] : "1000"))); } catch (NumberFormatException ignored) { }
                // TreeMap keeps the reply sorted by key.
                Map<String, Integer> counts = new TreeMap<>();
                int helpful = 0;
                for (int i = 0; i < total; i++) {
                    Outcome pick = pick();
                    counts.merge(pick.key(), 1, Integer::sum);
                    if (pick.helpful()) helpful++;
                }
                StringBuilder line = new StringBuilder("ROLL n=" + total + " help=" + helpful);
                counts.forEach((key, count) -> line.append(' ').append(key).append('=').append(count));
                sender.sendMessage(line.toString());
            }
            case "outcomes" -> {
                // Per row: weight, h for helpful or x for harmful, and the times it ran since
                // start.
                StringBuilder line = new StringBuilder("OUTCOMES n=" + active.size() + " help=" + helpShare + " harm=" + harmShare + " source=" + tableSource);
                for (Outcome o : active)
                    line.append(' ').append(o.key()).append('=').append(o.weight()).append(':')
                        .append(o.helpful() ? 'h' : 'x').append(':').append(stats.getOrDefault(o.key(), 0L));
                sender.sendMessage(line.toString());
            }
            case "reload" -> sender.sendMessage("LUCKY RELOAD " + reload());
            default -> sender.sendMessage("ERR unknown: " + args[0]);
        }
        return true;
    }

    /** Restore any in-flight temporary blocks to air before the server stops. */
    public void shutdown() {
        // Every pending temporary block reverts now, whatever its deadline, when it still holds
        // its material; the list is then emptied and lucky.yml written.
        for (TempBlock tb : tempBlocks) {
            World world = Bukkit.getWorld(tb.world());
            if (world == null) continue;
            Block b = world.getBlockAt(tb.x(), tb.y(), tb.z());
            if (b.getType() == tb.placed()) b.setType(Material.AIR);
        }
        tempBlocks.clear();
        save();
    }
}
