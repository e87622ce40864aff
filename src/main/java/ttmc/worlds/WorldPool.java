package ttmc.worlds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.util.TriState;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runtime world pool. Each world is a GROUP of three dimensions -- "&lt;group&gt;",
 * "&lt;group&gt;_nether", "&lt;group&gt;_the_end". Only ONE group is active at a time. Groups are
 * created, loaded, pre-generated and unloaded WITHOUT a restart, controlled through the
 * "ttworld" command (console, RCON or op).
 *
 * The active group is kept in worlds.yml next to the plugin data. A group counts as present
 * when every dimension folder on disk has a level.dat, never by what is merely loaded.
 */
public final class WorldPool implements Listener, CommandExecutor {

    private static final String NETHER = "_nether", END = "_the_end";

    private final JavaPlugin plugin;
    private final File stateFile;

    private String active;
    private final Map<String, Gen> gens = new HashMap<>();
    /**
     * The last switch status per player name. Entries are only overwritten, never removed.
     */
    private final Map<String, String> switchResult = new HashMap<>();
    // Set by "ttworld genpause": no new chunk requests are issued until "ttworld genresume".
    private boolean genPaused;

    /**
     * Progress of one group's pre-generation. done + failed grows toward total, which is fixed
     * when the queue is built. saved is set once, when the queue and in-flight requests are both
     * empty.
     */
    private static final class Gen {
        final List<int[]> todo = new ArrayList<>();
        int total;
        int done;
        int failed;
        int inFlight;
        boolean saved;
        long started = System.currentTimeMillis();
        long finished;
    }

    public WorldPool(JavaPlugin plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getDataFolder(), "worlds.yml");
    }

    /** Registers events + the ttworld command + the generation ticker, and loads the active group. */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getCommand("ttworld").setExecutor(this);
        // A missing file or key means the main group is active.
        active = YamlConfiguration.loadConfiguration(stateFile).getString("active", mainGroup());
        if (!active.equals(mainGroup())) {
            // An active pool group is loaded at enable only when all three of its dimensions are
            // on disk; otherwise the pool falls back to the main group and persists that.
            if (groupOnDisk(active)) {
                loadGroup(active);
                plugin.getLogger().info("World pool: active world " + active + " loaded");
            } else {
                plugin.getLogger().warning("World pool: active world " + active
                        + " is missing; using " + mainGroup());
                setActive(mainGroup());
            }
        }
        // Runs every tick, starting one tick after enable.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickGenerators, 1L, 1L);
    }

    private String mainGroup() {
        // The main group is always the first loaded world.
        return Bukkit.getWorlds().get(0).getName();
    }

    private static String groupOf(String world) {
        // A name ending in a dimension suffix maps to its prefix: "ttw_a_nether" -> "ttw_a",
        // "world_the_end" -> "world". Any other name is its own group.
        if (world.endsWith(NETHER)) return world.substring(0, world.length() - NETHER.length());
        if (world.endsWith(END)) return world.substring(0, world.length() - END.length());
        return world;
    }

    private static String[] names(String group) {
        // The order overworld, nether, end must match ENVS. Indexes 0/1/2 into this array are used
        // by Gen jobs, loadGroup results and the portal routing.
        return new String[]{group, group + NETHER, group + END};
    }

    private static final World.Environment[] ENVS = {World.Environment.NORMAL,
            World.Environment.NETHER, World.Environment.THE_END};

    /** Pool group names: "ttw_" followed by 1-40 lowercase letters, digits or underscores. */
    private static boolean validName(String group) {
        // matches() requires the whole name to fit: "ttw_a1" passes, "ttw_" and "TTW_a" do not.
        return group.matches("ttw_[a-z0-9_]{1,40}");
    }

    private File container() {
        return Bukkit.getWorldContainer();
    }

    /** True when every dimension folder of the group has a level.dat. */
    private boolean groupOnDisk(String group) {
        for (String name : names(group)) {
            // A dimension counts as present only if level.dat is a regular file.
            if (!new File(new File(container(), name), "level.dat").isFile()) {
                return false;
            }
        }
        return true;
    }

    private void setActive(String group) {
        this.active = group;
        YamlConfiguration conf = new YamlConfiguration();
        conf.set("active", group);
        try {
            // Creates the data folder on first save. Save errors are only logged, and the
            // in-memory value is kept.
            plugin.getDataFolder().mkdirs();
            conf.save(stateFile);
        } catch (IOException e) {
            plugin.getLogger().warning("World pool: could not save " + stateFile + ": " + e);
        }
    }

    // --- group lifecycle ------------------------------------------------------------------

    /** Load (or fetch the already-loaded) group. Nether and end get the overworld's seed when
     * they have to be created. */
    private List<World> loadGroup(String group) {
        List<World> out = new ArrayList<>();
        long seed = 0;
        for (int i = 0; i < 3; i++) {
            String name = names(group)[i];
            World w = Bukkit.getWorld(name);
            if (w == null) {
                WorldCreator wc = new WorldCreator(name)
                        .environment(ENVS[i])
                        .keepSpawnLoaded(TriState.FALSE);
                // An overworld seed of exactly 0 is treated as unset, so nether and end are then
                // created without an explicit seed.
                if (i > 0 && seed != 0) {
                    wc.seed(seed);
                }
                w = wc.createWorld();
            }
            // A dimension that cannot be loaded aborts here. Dimensions loaded earlier in this
            // loop stay loaded.
            if (w == null) {
                throw new IllegalStateException("could not load " + name);
            }
            if (i == 0) {
                seed = w.getSeed();
            }
            out.add(w);
        }
        for (World w : out) {
            worldRules(w);
        }
        return out;
    }

    /** Stops time and weather through gamerules in the given dimension; the overworld is also
     * set to noon with clear weather. */
    private void worldRules(World w) {
        // The dimension's namespaced key is what "execute in" expects as its target.
        String target = w.getKey().asString();
        for (String rule : new String[]{"advance_time false", "advance_weather false"}) {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        "execute in " + target + " run gamerule " + rule);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("World pool: gamerule " + rule + " in " + target + ": " + ex);
            }
        }
        if (w.getEnvironment() == World.Environment.NORMAL) {
            // 6000 ticks is noon. 1073741823 is 2^30 - 1 ticks, about 621 days at 20 ticks per
            // second.
            w.setTime(6000);
            w.setStorm(false);
            w.setThundering(false);
            w.setClearWeatherDuration(1073741823);
        }
    }

    /** Create a group with the given seed and queue its pre-generation: a square around the
     * overworld spawn plus squares around chunk 0,0 in the nether and the end. Returns the
     * status line right away; the chunks are generated by tickGenerators. */
    private String generate(String group, long seed, int overworldRadius) {
        // Groups still in the gens map, whether generating or finished, are refused until they are
        // unloaded.
        if (gens.containsKey(group) || Bukkit.getWorld(group) != null) {
            return "FAILED already exists: " + group;
        }
        for (String name : names(group)) {
            // Creation is refused if any folder already exists. This is what lets the rollback
            // below delete all three folders without touching data that was there before.
            if (new File(container(), name).exists()) {
                return "FAILED folder already exists: " + name;
            }
        }
        List<World> made = new ArrayList<>();
        try {
            for (int i = 0; i < 3; i++) {
                World w = new WorldCreator(names(group)[i])
                        .environment(ENVS[i])
                        .seed(seed)
                        .keepSpawnLoaded(TriState.FALSE)
                        .createWorld();
                if (w == null) {
                    throw new IllegalStateException("could not create " + names(group)[i]);
                }
                made.add(w);
            }
            for (World w : made) {
                worldRules(w);
            }
        } catch (RuntimeException ex) {
            // Rollback: the dimensions created so far are unloaded without saving, then all three
            // folders are deleted so the group does not count as present on disk.
            for (World w : made) {
                Bukkit.unloadWorld(w, false);
            }
            for (String name : names(group)) {
                deleteFolder(new File(container(), name));
            }
            return "FAILED " + ex;
        }
        Gen gen = new Gen();
        Location spawn = made.get(0).getSpawnLocation();
        // An arithmetic shift floors negative coordinates: block -1 is in chunk -1 and block -17
        // is in chunk -2.
        int cx0 = spawn.getBlockX() >> 4;
        int cz0 = spawn.getBlockZ() >> 4;
        // A radius of 0 or less from the command falls back to the config default. Each radius r
        // queues (2r+1)^2 chunks. With the defaults that is 6 -> 169 overworld, 3 -> 49 nether and
        // 8 -> 289 end, 507 in total. A negative config radius queues nothing for that dimension.
        int overworld = overworldRadius > 0 ? overworldRadius
                : plugin.getConfig().getInt("pool-pregen-overworld-radius", 6);
        for (int dx = -overworld; dx <= overworld; dx++) {
            for (int dz = -overworld; dz <= overworld; dz++) {
                // Each entry is {dimension index, chunk x, chunk z}. The index selects from
                // names()/ENVS.
                gen.todo.add(new int[]{0, cx0 + dx, cz0 + dz});
            }
        }
        int nether = plugin.getConfig().getInt("pool-pregen-nether-radius", 3);
        for (int dx = -nether; dx <= nether; dx++) {
            for (int dz = -nether; dz <= nether; dz++) {
                gen.todo.add(new int[]{1, dx, dz});
            }
        }
        int end = plugin.getConfig().getInt("pool-pregen-end-radius", 8);
        for (int dx = -end; dx <= end; dx++) {
            for (int dz = -end; dz <= end; dz++) {
                gen.todo.add(new int[]{2, dx, dz});
            }
        }
        gen.total = gen.todo.size();
        gens.put(group, gen);
        plugin.getLogger().info("World pool: generating " + group + " (seed " + seed
                + ", " + gen.total + " chunks)");
        return "GENERATING " + group + " " + gen.total;
    }

    private void tickGenerators() {
        // A small in-flight count per group spreads the work over many ticks instead of
        // bursting. genPaused stops new requests altogether.
        int inFlightMax = genPaused ? 0
                : Math.max(1, plugin.getConfig().getInt("pool-gen-in-flight", 6));
        for (Map.Entry<String, Gen> entry : gens.entrySet()) {
            Gen g = entry.getValue();
            while (g.inFlight < inFlightMax && !g.todo.isEmpty()) {
                // Jobs are taken from the end of the list, so they run in reverse queue order: end
                // chunks first, then nether, then overworld.
                int[] job = g.todo.remove(g.todo.size() - 1);
                World w = Bukkit.getWorld(names(entry.getKey())[job[0]]);
                // A dimension that is no longer loaded counts its job as failed without using an
                // in-flight slot.
                if (w == null) {
                    g.failed++;
                    continue;
                }
                g.inFlight++;
                w.getChunkAtAsync(job[1], job[2], true).whenComplete((chunk, err) ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // The Gen is captured directly. Once unload() has removed it from the
                            // map, late callbacks update the detached object.
                            g.inFlight--;
                            if (err != null || chunk == null) {
                                g.failed++;
                            } else {
                                g.done++;
                            }
                        }));
            }
            // The group is saved exactly once. The Gen stays in the map afterwards so "genstatus"
            // can report READY with its timings.
            if (g.todo.isEmpty() && g.inFlight == 0 && !g.saved) {
                for (String name : names(entry.getKey())) {
                    World w = Bukkit.getWorld(name);
                    if (w != null) {
                        w.save();
                    }
                }
                g.saved = true;
                g.finished = System.currentTimeMillis();
                plugin.getLogger().info("World pool: " + entry.getKey() + " generated in "
                        + (g.finished - g.started) + " ms (" + g.done + " chunks, "
                        + g.failed + " failed)");
            }
        }
    }

    /** Unload a group, optionally saving it. Refuses for the main and the active group and
     * while anyone is in it; the folders stay on disk. */
    private String unload(String group, boolean save) {
        if (group.equals(mainGroup())) {
            return "FAILED the server's main world is never unloaded";
        }
        if (group.equals(active)) {
            return "FAILED " + group + " is the active world";
        }
        for (String name : names(group)) {
            World w = Bukkit.getWorld(name);
            if (w != null && !w.getPlayers().isEmpty()) {
                return "FAILED players are still in " + name;
            }
        }
        // Generation tracking is dropped before unloading, so "genstatus" reports UNKNOWN
        // afterwards.
        gens.remove(group);
        StringBuilder failed = new StringBuilder();
        for (String name : names(group)) {
            World w = Bukkit.getWorld(name);
            // Dimensions that refuse to unload are collected. The others stay unloaded, so a
            // partial unload is possible.
            if (w != null && !Bukkit.unloadWorld(w, save)) {
                failed.append(' ').append(name);
            }
        }
        return failed.isEmpty() ? "UNLOADED " + group
                : "FAILED could not unload" + failed;
    }

    private static void deleteFolder(File dir) {
        // listFiles returns null for plain files and unreadable directories, which ends the
        // recursion. Failed deletes are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFolder(f);
            }
        }
        dir.delete();
    }

    // --- player handling ------------------------------------------------------------------

    /** The spawn location centred on its block, or one block above the highest motion-blocking
     * block when the spawn block or the one above it is solid. */
    private Location fixedSpawn(World w) {
        Location spawn = w.getSpawnLocation();
        int x = spawn.getBlockX();
        int y = spawn.getBlockY();
        int z = spawn.getBlockZ();
        Block at = w.getBlockAt(x, y, z);
        Block above = w.getBlockAt(x, y + 1, z);
        // Both the feet block and the head block must be free. Otherwise the player is placed on
        // the MOTION_BLOCKING heightmap, which also counts leaves and fluids.
        if (at.getType().isSolid() || above.getType().isSolid()) {
            y = w.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING) + 1;
        }
        return new Location(w, x + 0.5, y, z + 0.5, spawn.getYaw(), spawn.getPitch());
    }

    /** One block above the first solid, non-liquid, non-magma surface block (leaves ignored)
     * on growing rings around spawn; falls back to the top block at spawn. */
    private Location safeSpawn(World w) {
        Location spawn = w.getSpawnLocation();
        int sx = spawn.getBlockX();
        int sz = spawn.getBlockZ();
        // Rings r = 0, 2, ..., 24. The step of max(1, r) samples only a 3x3 grid of points spaced
        // r apart: 1 point at r = 0 and 9 per ring after that, at most 109 surface lookups.
        for (int r = 0; r <= 24; r += 2) {
            for (int dx = -r; dx <= r; dx += Math.max(1, r)) {
                for (int dz = -r; dz <= r; dz += Math.max(1, r)) {
                    Block surface = w.getHighestBlockAt(sx + dx, sz + dz,
                            HeightMap.MOTION_BLOCKING_NO_LEAVES);
                    Material type = surface.getType();
                    // Liquids and magma blocks are rejected as standing spots; magma damages
                    // whoever stands on it.
                    if (type.isSolid() && type != Material.MAGMA_BLOCK && !surface.isLiquid()) {
                        return new Location(w, sx + dx + 0.5, surface.getY() + 1,
                                sz + dz + 0.5);
                    }
                }
            }
        }
        // Fallback when no ring point qualifies: the top block at spawn, whatever it is.
        int y = w.getHighestBlockYAt(sx, sz) + 1;
        return new Location(w, sx + 0.5, y, sz + 0.5);
    }

    /** Resets the player to freshly-joined defaults: inventory, ender chest, XP, effects,
     * vitals, respawn point, last death location, advancements and recipe book. */
    private void resetPlayer(Player p) {
        p.closeInventory();
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        p.getInventory().setItemInOffHand(null);
        p.setItemOnCursor(null);
        p.getEnderChest().clear();
        p.setLevel(0);
        p.setExp(0f);
        p.setTotalExperience(0);
        // Effects, criteria and recipes are iterated over copies so removing entries cannot
        // disturb the iteration.
        for (org.bukkit.potion.PotionEffect effect
                : new ArrayList<>(p.getActivePotionEffects())) {
            p.removePotionEffect(effect.getType());
        }
        p.setGameMode(org.bukkit.GameMode.SURVIVAL);
        p.setFlying(false);
        var maxHealth = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        // Health is filled to the current max-health attribute value, or 20 when the attribute is
        // absent.
        p.setHealth(maxHealth != null ? maxHealth.getValue() : 20.0);
        p.setFoodLevel(20);
        p.setSaturation(5f);
        p.setExhaustion(0f);
        p.setFireTicks(0);
        p.setFreezeTicks(0);
        p.setRemainingAir(p.getMaximumAir());
        p.setFallDistance(0f);
        p.setVelocity(new org.bukkit.util.Vector());
        // Clears the bed or anchor point. The true flag forces the change instead of checking the
        // location.
        p.setRespawnLocation(null, true);
        p.setLastDeathLocation(null);
        java.util.Iterator<org.bukkit.advancement.Advancement> advs
                = Bukkit.advancementIterator();
        while (advs.hasNext()) {
            var progress = p.getAdvancementProgress(advs.next());
            for (String criterion : new ArrayList<>(progress.getAwardedCriteria())) {
                progress.revokeCriteria(criterion);
            }
        }
        List<org.bukkit.NamespacedKey> recipes = new ArrayList<>(p.getDiscoveredRecipes());
        if (!recipes.isEmpty()) {
            p.undiscoverRecipes(recipes);
        }
    }

    /** Move a player to a group, completing only after the actual teleport succeeded; then the
     * player is reset and the group becomes active. Status results are keyed by player name
     * and read with "ttworld result". */
    private String switchTo(String player, String group) {
        Player p = Bukkit.getPlayerExact(player);
        if (p == null) {
            return "FAILED player not online";
        }
        if (!group.equals(mainGroup()) && !groupOnDisk(group)) {
            return "FAILED world " + group + " is not ready";
        }
        List<World> dims;
        try {
            dims = loadGroup(group);
        } catch (RuntimeException ex) {
            return "FAILED " + ex.getMessage();
        }
        World overworld = dims.get(0);
        // Written as PENDING so "result" never shows the outcome of an earlier switch for this
        // player.
        switchResult.put(player, "PENDING " + group);
        Location spawn = overworld.getSpawnLocation();
        // The spawn chunk is loaded (and generated if needed) before the safe-spot search reads
        // blocks around the spawn.
        overworld.getChunkAtAsync(spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4, true)
                .whenComplete((chunk, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player is fetched again by name because they may have left while the
                    // chunk loaded.
                    Player pl = Bukkit.getPlayerExact(player);
                    if (err != null || pl == null) {
                        switchResult.put(player, "FAILED "
                                + (pl == null ? "player left" : err));
                        return;
                    }
                    // Release the player from any seat or spectated entity BEFORE the move:
                    // a player riding a vehicle cannot be teleported on their own.
                    if (pl.getSpectatorTarget() != null) {
                        pl.setSpectatorTarget(null);
                    }
                    if (pl.isInsideVehicle()) {
                        pl.leaveVehicle();
                    }
                    Location safe = safeSpawn(overworld);
                    pl.teleportAsync(safe).whenComplete((ok, terr) -> Bukkit.getScheduler()
                            .runTask(plugin, () -> {
                                Player arrived = Bukkit.getPlayerExact(player);
                                // Success requires a true result and the player actually standing
                                // in the target overworld.
                                if (arrived == null || !Boolean.TRUE.equals(ok)
                                        || !arrived.getWorld().equals(overworld)) {
                                    switchResult.put(player, "FAILED teleport " + terr);
                                    return;
                                }
                                // Reset, spawn move and activation happen only after a confirmed
                                // teleport. A failed switch leaves the active group unchanged.
                                resetPlayer(arrived);
                                overworld.setSpawnLocation(safe.getBlockX(),
                                        safe.getBlockY(), safe.getBlockZ());
                                setActive(group);
                                switchResult.put(player, "DONE " + group + " "
                                        + overworld.getKey().asString());
                                plugin.getLogger().info("World pool: " + player
                                        + " moved to " + group);
                            }));
                }));
        // The switch returns at once. The outcome is read later with "ttworld result <player>".
        return "SWITCHING " + group;
    }

    // --- portals --------------------------------------------------------------------------

    /** Routes nether and end portals inside a pool group to the group's own dimensions by
     * name, loading the group when needed; cancels when the target dimension is missing. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(io.papermc.paper.event.entity.EntityPortalReadyEvent event) {
        String group = groupOf(event.getEntity().getWorld().getName());
        // The main group and its dimensions are left to vanilla routing.
        if (group.equals(mainGroup())) {
            return;
        }
        World.Environment env = event.getEntity().getWorld().getEnvironment();
        String wanted = null;
        if (event.getPortalType() == org.bukkit.PortalType.NETHER) {
            // Inside a group's nether a nether portal leads back to the group's overworld; from
            // any other dimension it leads to the group's nether.
            wanted = env == World.Environment.NETHER ? group : group + NETHER;
        } else if (event.getPortalType() == org.bukkit.PortalType.ENDER) {
            wanted = env == World.Environment.THE_END ? group : group + END;
        }
        if (wanted == null) {
            return;
        }
        World target = Bukkit.getWorld(wanted);
        if (target == null && groupOnDisk(group)) {
            // Target dimension not loaded yet: load the group from disk.
            target = loadGroup(group).get(
                    wanted.endsWith(NETHER) ? 1 : wanted.endsWith(END) ? 2 : 0);
        }
        if (target == null) {
            // Cancelled when the target is neither loaded nor complete on disk, so the portal does
            // not fall back to the main group's dimensions.
            event.setCancelled(true);
        } else {
            event.setTargetWorld(target);
        }
    }

    /** Comma-separated UUIDs of the players who have seen the end credits, kept in the end
     * dimension's persistent data. */
    private static final org.bukkit.NamespacedKey CREDITS =
            new org.bukkit.NamespacedKey("ttmc", "credits_seen");
    private final java.util.Set<java.util.UUID> inCredits = new java.util.HashSet<>();
    /** Which group the player's credits sequence belongs to: the active group can switch while
     * a player is still in credits, and the respawn must not follow the switch. */
    private final java.util.Map<java.util.UUID, String> creditsGroup = new java.util.HashMap<>();

    /** Shows the end credits the first time a player enters an end portal in a given end
     * dimension once the dragon has been killed; later entries skip the credits. Entries while
     * the credits run, or after the game was won, are cancelled. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEndExit(org.bukkit.event.entity.EntityPortalEnterEvent event) {
        if (event.getPortalType() != org.bukkit.PortalType.ENDER) {
            return;
        }
        if (!(event.getEntity() instanceof Player p)) {
            return;
        }
        World end = p.getWorld();
        if (end.getEnvironment() != World.Environment.THE_END) {
            return;
        }
        // Until the dragon has been killed, end portals are left to vanilla.
        org.bukkit.boss.DragonBattle battle = end.getEnderDragonBattle();
        if (battle != null && !battle.hasBeenPreviouslyKilled()) {
            return;
        }
        ServerPlayer sp = ((CraftPlayer) p).getHandle();
        // Any end portal contact while the credits run or after the game was won is cancelled, so
        // the sequence cannot start twice.
        if (inCredits.contains(p.getUniqueId()) || sp.wonGame) {
            event.setCancelled(true);
            return;
        }
        String id = p.getUniqueId().toString();
        PersistentDataContainer pdc = end.getPersistentDataContainer();
        String seen = pdc.getOrDefault(CREDITS, PersistentDataType.STRING, "");
        // With no stored list, the default "" splits to a single empty entry, which never equals a
        // UUID.
        if (List.of(seen.split(",")).contains(id)) {
            // The record is kept per end dimension, so each group's end shows the credits once per
            // player. A known player gets seenCredits set so vanilla skips them.
            sp.seenCredits = true;
            return;
        }
        // The player is recorded before the credits start. A player who quits mid-credits is
        // therefore not shown them again in this end.
        pdc.set(CREDITS, PersistentDataType.STRING, seen.isEmpty() ? id : seen + "," + id);
        // Cancelled so vanilla portal handling does not run alongside the credits.
        event.setCancelled(true);
        inCredits.add(p.getUniqueId());
        creditsGroup.put(p.getUniqueId(), groupOf(end.getName()));
        // Cleared first so the credits are actually shown.
        sp.seenCredits = false;
        sp.showEndCredits();
        plugin.getLogger().info("End credits for " + p.getName()
                + " (exit portal of " + end.getName() + ")");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Credit state is transient and dropped on quit; it is not resumed on rejoin.
        inCredits.remove(event.getPlayer().getUniqueId());
        creditsGroup.remove(event.getPlayer().getUniqueId());
    }

    /** End portals inside a pool group lead to the group's own end, and from the end back to
     * the group's overworld (the player's respawn point there, otherwise the spawn). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        // Only end portal travel is rerouted; nether portals are handled in onPortal.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            return;
        }
        org.bukkit.Location target = endTarget(event.getFrom(), event.getPlayer());
        if (target != null) {
            event.setTo(target);
        }
    }

    /** The same end portal routing for other entities. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(org.bukkit.event.entity.EntityPortalEvent event) {
        if (event.getPortalType() != org.bukkit.PortalType.ENDER) {
            return;
        }
        org.bukkit.Location target = endTarget(event.getFrom(), null);
        if (target != null) {
            event.setTo(target);
        }
    }

    private org.bukkit.Location endTarget(org.bukkit.Location from, Player player) {
        if (from == null || from.getWorld() == null) {
            return null;
        }
        String group = groupOf(from.getWorld().getName());
        if (group.equals(mainGroup())) {
            return null;
        }
        if (from.getWorld().getEnvironment() == World.Environment.THE_END) {
            World overworld = Bukkit.getWorld(group);
            if (overworld == null) {
                return null; // overworld not loaded: keep the vanilla destination
            }
            if (player != null) {
                org.bukkit.Location home = player.getRespawnLocation();
                if (home != null && home.getWorld() != null
                        && home.getWorld().equals(overworld)) {
                    // A respawn point is used only when it lies in this group's overworld.
                    return home;
                }
            }
            return fixedSpawn(overworld);
        }
        World end = Bukkit.getWorld(group + END);
        if (end == null && groupOnDisk(group)) {
            // End not loaded yet: load the group from disk.
            end = loadGroup(group).get(2);
        }
        if (end == null) {
            return null;
        }
        // Obsidian platform at the arrival point, with air above it.
        end.getChunkAt(6, 0).load(true);
        end.getChunkAt(6, -1).load(true);
        for (int x = 98; x <= 102; x++) {
            for (int z = -2; z <= 2; z++) {
                end.getBlockAt(x, 49, z).setType(org.bukkit.Material.OBSIDIAN);
                for (int y = 50; y <= 52; y++) {
                    end.getBlockAt(x, y, z).setType(org.bukkit.Material.AIR);
                }
            }
        }
        // Arrival is the centre of the platform, standing on the obsidian at y 49 with three air
        // blocks above. A yaw of 90 faces toward negative X.
        return new org.bukkit.Location(end, 100.5, 50, 0.5, 90f, 0f);
    }

    /** Respawns at the spawn of the active group's overworld -- after the end credits, of the
     * credits' group -- unless a bed or anchor spawn lies inside that group. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(org.bukkit.event.player.PlayerRespawnEvent event) {
        java.util.UUID uuid = event.getPlayer().getUniqueId();
        // Any respawn ends the credits.
        inCredits.remove(uuid);
        // An exit-portal respawn continues the credits SEQUENCE's group even if the active
        // group switched meanwhile; death etc. follow the current one.
        String exit = event.getRespawnReason()
                == org.bukkit.event.player.PlayerRespawnEvent.RespawnReason.END_PORTAL
                ? creditsGroup.remove(uuid) : null;
        String group = exit != null ? exit : active;
        // A bed or anchor spawn is kept only when it lies in that group.
        org.bukkit.Location placed = event.getRespawnLocation();
        boolean keepPlaced = (event.isBedSpawn() || event.isAnchorSpawn())
                && placed != null && placed.getWorld() != null
                && groupOf(placed.getWorld().getName()).equals(group);
        if (keepPlaced) {
            return;
        }
        World w = Bukkit.getWorld(group);
        // If the chosen group's overworld is not loaded, the respawn location from the event is
        // left as it is.
        if (w != null) {
            event.setRespawnLocation(fixedSpawn(w));
        }
    }

    /** Players joining outside the active group are moved to its overworld spawn. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Joins are left alone while the main group is active.
        if (active.equals(mainGroup())) {
            return; // main world active: vanilla join handling
        }
        Player p = event.getPlayer();
        if (groupOf(p.getWorld().getName()).equals(active)) {
            return;
        }
        World w = Bukkit.getWorld(active);
        if (w != null) {
            // The teleport result is not checked.
            p.teleportAsync(fixedSpawn(w));
        }
    }

    // --- command control ------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Ops as well as the console and RCON pass this check.
        if (!sender.isOp() && !(sender instanceof ConsoleCommandSender)
                && !(sender instanceof RemoteConsoleCommandSender)) {
            sender.sendMessage("Only the console can use this.");
            return true;
        }
        // Only the subcommand is lowercased. Group and player names are used exactly as typed.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";
        String out;
        try {
            out = switch (sub) {
                case "status" -> {
                    StringBuilder sb = new StringBuilder("POOL active=" + active
                            + " main=" + mainGroup() + " loaded=");
                    List<String> groups = new ArrayList<>();
                    for (World w : Bukkit.getWorlds()) {
                        String g = groupOf(w.getName());
                        if (!groups.contains(g)) {
                            groups.add(g);
                        }
                    }
                    sb.append(String.join(",", groups));
                    sb.append(" players=");
                    List<String> players = new ArrayList<>();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        players.add(p.getName() + "@" + p.getWorld().getName());
                    }
                    sb.append(String.join(",", players));
                    yield sb.toString();
                }
                // The radius is capped at 32 chunks, i.e. 65x65 = 4225 overworld chunks. Malformed
                // numbers throw and end up as a FAILED reply below.
                case "generate" -> args.length != 3 && args.length != 4 || !validName(args[1])
                        ? "FAILED usage: ttworld generate ttw_<name> <seed>"
                        + " [overworld radius in chunks]"
                        : generate(args[1], Long.parseLong(args[2]),
                        args.length == 4 ? Math.min(32, Integer.parseInt(args[3])) : 0);
                case "genpause" -> { genPaused = true; yield "GENPAUSED"; }
                case "genresume" -> { genPaused = false; yield "GENRESUMED"; }
                case "genstatus" -> {
                    Gen g = args.length == 2 ? gens.get(args[1]) : null;
                    yield g == null ? "UNKNOWN" : (g.saved ? "READY " : "GEN ") + args[1]
                            + " done=" + g.done + " total=" + g.total + " failed=" + g.failed
                            + " ms=" + ((g.saved ? g.finished : System.currentTimeMillis())
                            - g.started);
                }
                case "load" -> {
                    if (args.length != 2 || !validName(args[1])) {
                        yield "FAILED usage: ttworld load ttw_<name>";
                    }
                    if (!groupOnDisk(args[1])) {
                        yield "MISSING " + args[1];
                    }
                    loadGroup(args[1]);
                    yield "LOADED " + args[1];
                }
                case "unload" -> args.length < 2 || !validName(args[1])
                        ? "FAILED usage: ttworld unload ttw_<name> [save]"
                        : unload(args[1], args.length > 2 && args[2].equals("save"));
                // The main group's name is also accepted as a switch target.
                case "switch" -> args.length != 3 || !(validName(args[2])
                        || args[2].equals(mainGroup()))
                        ? "FAILED usage: ttworld switch <player> ttw_<name>"
                        : switchTo(args[1], args[2]);
                case "result" -> args.length != 2 ? "FAILED usage"
                        : switchResult.getOrDefault(args[1], "NONE");
                case "keys" -> args.length != 2 ? "FAILED usage"
                        // The namespaced keys of the group's loaded dimensions, "-" if not loaded.
                        : "KEYS " + String.join(" ", keys(args[1]));
                case "credits" -> {
                    StringBuilder s = new StringBuilder("CREDITS");
                    for (java.util.UUID u : inCredits) {
                        Player cp = Bukkit.getPlayer(u);
                        if (cp != null) {
                            s.append(' ').append(cp.getName())
                                    .append(" valid=").append(cp.isValid());
                        }
                    }
                    yield s.toString();
                }
                default -> "FAILED unknown subcommand " + sub;
            };
        } catch (RuntimeException e) {
            out = "FAILED " + e;
            plugin.getLogger().warning("ttworld " + String.join(" ", args) + ": " + e);
        }
        sender.sendMessage(out);
        return true;
    }

    private List<String> keys(String group) {
        List<String> out = new ArrayList<>();
        for (String name : names(group)) {
            World w = Bukkit.getWorld(name);
            out.add(w == null ? "-" : w.getKey().asString());
        }
        return out;
    }
}
