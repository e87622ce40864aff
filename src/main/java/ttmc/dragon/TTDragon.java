/*
 * Bukkit/Paper plugin entry point that reads its config, enables the other feature modules, and
 * then runs update every 5 ticks. Each update keeps wardens carrying the ttlive tag angry at the
 * nearest player and manages dragons with the same tag outside the End. For each such dragon, a
 * Tracked record holds a boss bar, the flight origin and the current target. The origin is moved
 * under the nearest player, and the 24 path nodes on the server-side dragon are rewritten through
 * reflection. Event handlers prepare wardens as they enter a world and strip blocks from tagged
 * dragon explosions. Others clear warden anger on player death, delete ttguardian entities, and
 * log debug details. The console command ttwarden flips two flags that updateWardens reads.
 */
package ttmc.dragon;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ttmc.blocks.BlockPack;
import ttmc.blocks.ChunkDeleter;
import ttmc.blocks.LuckyBlocks;
import ttmc.boss.BossLifetimes;
import ttmc.bright.MiningBrightness;
import ttmc.kit.GodPickaxe;
import ttmc.kit.KitTools;
import ttmc.mobs.ViewerMobs;
import ttmc.nuke.NukeTools;
import ttmc.worlds.WorldPool;

/**
 * Tracks our dragons (tag ttlive) outside the End: re-centres their flight
 * paths on the nearest player and drives a boss bar with proximity-based
 * visibility. Also keeps tagged wardens on the hunt.
 */
public final class TTDragon extends JavaPlugin implements Listener {

    /**
     * Scoreboard tag shared by managed dragons and managed wardens; ours and oursWarden test for
     * it.
     */
    private static final String TAG = "ttlive";

    /**
     * Entries are added only by start. update removes an entry once its dragon is missing, dead,
     * at zero health or dying, and clears that entry's bar first.
     */
    private final Map<UUID, Tracked> dragons = new HashMap<UUID, Tracked>();

    /**
     * Wardens already seen. Set.add returning true marks the first sighting, which is the only
     * time startEmerge can run. Entries are pruned at the end of updateWardens.
     */
    private final Set<UUID> wardens = new HashSet<UUID>();
    private int wardenMaxDistance;

    /**
     * Set by "ttwarden mode". When true, a young warden gets one anger push and is otherwise left
     * to vanilla targeting, with no forced anger and no bring-back.
     */
    public static volatile boolean wardenNormal = false;
    /**
     * Toggled by "ttwarden bringback". While on, distant wardens are teleported to their target
     * and onPlayerDeath does nothing.
     */
    private boolean wardenBringBack = true;
    /**
     * Filled by onPlayerDeath only while bring-back is off. A warden ignores a listed player until
     * that player is within 24 blocks, and then the entry is cleared.
     */
    private final Set<UUID> diedSinceChase = new HashSet<UUID>();

    /**
     * Stays null if the reflective lookup fails. recenter then skips the node rewrite but still
     * moves the origin.
     */
    private Field nodesField;
    private double ringScale;
    private int recenterDistance;
    private int maxDistance;
    private boolean breakBlocks;
    private BlockPack blockPack;
    private ChunkDeleter deleter;
    private LuckyBlocks lucky;
    private boolean debug;

    /**
     * Per-dragon state. phase and phaseSince record when the current phase began on the tick
     * counter, which drives the strafe timeout.
     */
    private static final class Tracked {
        final BossBar bar;
        BlockPos origin;
        java.util.UUID target;
        org.bukkit.entity.EnderDragon.Phase phase;
        int phaseSince;

        Tracked(final BossBar bar) {
            this.bar = bar;
        }
    }

    /**
     * Grows by 5 on each update call, matching the 5-tick timer period, so it approximates server
     * ticks since the timer started.
     */
    private int tick;

    @Override
    public void onEnable() {
        // Default values passed to the getters apply whenever a key is absent from the config.
        saveDefaultConfig();
        ringScale = getConfig().getDouble("ring-scale", 0.6);
        recenterDistance = getConfig().getInt("recenter-distance", 16);
        maxDistance = getConfig().getInt("max-distance", 140);
        breakBlocks = getConfig().getBoolean("break-blocks", false);
        debug = getConfig().getBoolean("debug", false);
        wardenMaxDistance = getConfig().getInt("warden-max-distance", 48);

        new WorldPool(this).enable();

        new NukeTools(this).enable();

        new KitTools(this).enable();

        new BossLifetimes(this).enable();

        new MiningBrightness(this).enable();

        new GodPickaxe(this).enable();

        new ViewerMobs(this).enable();

        // Delayed 40 ticks so worlds loaded at startup are swept. Chunks loaded later are handled
        // by onGuardiansLoad.
        org.bukkit.Bukkit.getScheduler().runTaskLater(this, new Runnable() {
            @Override public void run() {
                for (final org.bukkit.World w : org.bukkit.Bukkit.getWorlds()) {
                    removeGuardians(w.getEntities());
                }
            }
        }, 40L);

        // BlockPack is built and enabled first because ChunkDeleter and LuckyBlocks both take it.
        // The deleter receives lucky before either of them is enabled.
        blockPack = new BlockPack(this);
        blockPack.enable();

        deleter = new ChunkDeleter(this, blockPack);
        lucky = new LuckyBlocks(this, blockPack);
        deleter.setLucky(lucky);
        deleter.enable();
        lucky.enable();

        // Looks the field up by its name on the server class. On failure it logs and leaves
        // nodesField null, so dragons still get tracked, just without new paths.
        try {
            nodesField = net.minecraft.world.entity.boss.enderdragon.EnderDragon.class.getDeclaredField("nodes");
            nodesField.setAccessible(true);
        } catch (final ReflectiveOperationException e) {
            getLogger().severe("Cannot access the dragon's flight nodes: " + e
                    + " (wrong Minecraft version?)");
        }
        // getCommand only finds ttwarden if the command is declared in plugin.yml.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("ttwarden").setExecutor(this);
        // First run after 20 ticks, then every 5 ticks, which is four times a second at 20 TPS.
        org.bukkit.Bukkit.getScheduler().runTaskTimer(this, this::update, 20L, 5L);
        getLogger().info("TTDragon enabled (ring-scale " + ringScale + ", break-blocks " + breakBlocks + ")");
    }

    /**
     * Deletes every entity in the list that has the ttguardian tag. It is used both for the
     * startup sweep and for each later chunk entity load.
     */
    private void removeGuardians(final List<org.bukkit.entity.Entity> list) {
        for (final org.bukkit.entity.Entity entity : list) {
            if (entity.getScoreboardTags().contains("ttguardian")) {
                entity.remove();
            }
        }
    }

    @EventHandler
    public void onGuardiansLoad(final org.bukkit.event.world.EntitiesLoadEvent event) {
        removeGuardians(event.getEntities());
    }

    @Override
    public void onDisable() {
        // Null checks let onDisable run even if onEnable stopped before these were assigned.
        // Shutdown goes in reverse order of construction.
        if (lucky != null) lucky.shutdown();
        if (deleter != null) deleter.disable();
        if (blockPack != null) blockPack.disable();
        // Bars are emptied of viewers before the map is cleared.
        for (final Tracked t : dragons.values()) {
            t.bar.removeAll();
        }
        dragons.clear();
    }

    /**
     * An EnderDragonPart is not an EnderDragon, so callers that may receive a part resolve it to
     * its parent first.
     */
    private static boolean ours(final org.bukkit.entity.Entity entity) {
        return entity instanceof org.bukkit.entity.EnderDragon
                && entity.getScoreboardTags().contains(TAG);
    }

    private static boolean oursWarden(final org.bukkit.entity.Entity entity) {
        return entity instanceof org.bukkit.entity.Warden
                && entity.getScoreboardTags().contains(TAG);
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onWardenAdded(final com.destroystokyo.paper.event.entity.EntityAddToWorldEvent event) {
        if (!oursWarden(event.getEntity())) return;
        final org.bukkit.entity.Warden w = (org.bukkit.entity.Warden) event.getEntity();
        final net.minecraft.world.entity.monster.warden.Warden nms =
                ((org.bukkit.craftbukkit.entity.CraftWarden) w).getHandle();

        // DIG_COOLDOWN blocks the warden's dig behaviour, which the later warning says would make
        // it vanish. It is set here before the warden's first tick and refreshed on each update
        // with a 1200-tick (60 s) expiry.
        nms.getBrain().setMemoryWithExpiry(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.DIG_COOLDOWN,
                net.minecraft.util.Unit.INSTANCE, 1200L);
        // The emerge animation plays only on the first sighting and only for a warden younger than
        // 40 ticks. A warden already in the set, or an older one, is just tracked.
        if (wardens.add(w.getUniqueId()) && w.getTicksLived() < 40) {
            startEmerge(nms);
        }
        if (debug) getLogger().info("TTWARDEN added " + w.getUniqueId()
                + " (dig cooldown set before its first tick)");
    }

    /**
     * The EMERGING pose and the IS_EMERGING memory, held for the vanilla EMERGE_DURATION, make the
     * brain run the emerge behaviour. The sound plays at volume 5.
     */
    private static void startEmerge(final net.minecraft.world.entity.monster.warden.Warden nms) {
        nms.setPose(net.minecraft.world.entity.Pose.EMERGING);
        nms.getBrain().setMemoryWithExpiry(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.IS_EMERGING,
                net.minecraft.util.Unit.INSTANCE,
                net.minecraft.world.entity.monster.warden.WardenAi.EMERGE_DURATION);
        nms.playSound(net.minecraft.sounds.SoundEvents.WARDEN_AGITATED, 5.0f, 1.0f);
    }

    /**
     * Every update: refresh each live tagged warden in every world, pick its target, apply the
     * current mode, then prune wardens that are gone.
     */
    private void updateWardens() {
        for (final org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            for (final org.bukkit.entity.Warden w : world.getEntitiesByClass(org.bukkit.entity.Warden.class)) {
                if (!w.getScoreboardTags().contains(TAG) || w.isDead()) continue;
                final net.minecraft.world.entity.monster.warden.Warden nms =
                        ((org.bukkit.craftbukkit.entity.CraftWarden) w).getHandle();

                // Catches tagged wardens the add event did not register, with the same 40-tick
                // emerge rule.
                if (wardens.add(w.getUniqueId())) {
                    if (w.getTicksLived() < 40) {
                        startEmerge(nms);
                    }
                    if (debug) getLogger().info("TTWARDEN started " + w.getUniqueId());
                }
                if (w.getPose() == org.bukkit.entity.Pose.DIGGING) {
                    getLogger().warning("TTWARDEN " + w.getUniqueId()
                            + " is digging (it would vanish): this should not happen");
                }

                nms.getBrain().setMemoryWithExpiry(
                        net.minecraft.world.entity.ai.memory.MemoryModuleType.DIG_COOLDOWN,
                        net.minecraft.util.Unit.INSTANCE, 1200L);

                // May return a creative or spectator player when no survival or adventure player
                // is in the world, because those players are ranked last rather than excluded.
                final org.bukkit.entity.Player target = nearestTarget(w);
                if (target == null) continue;
                final double dist = target.getLocation().distance(w.getLocation());

                // Example: the target died and is 30 blocks away, so this warden skips the update.
                // At 20 blocks the entry is removed and the chase continues below.
                if (diedSinceChase.contains(target.getUniqueId())) {
                    if (dist > 24.0) {

                        continue;
                    }
                    diedSinceChase.remove(target.getUniqueId());
                }

                // Normal mode raises anger to 80 only while the warden is under 60 ticks old and
                // the player is within 32 blocks. The continue also skips bring-back and the
                // status log.
                if (wardenNormal) {
                    if (w.getTicksLived() < 60 && dist < 32.0 && w.getAnger(target) < 80) {
                        w.setAnger(target, 80);
                    }
                    continue;
                }

                // Persistent mode rewrites anger to 150 on every update, for the nearest target
                // only.
                w.setAnger(target, 150);

                // Bring-back applies when the target is beyond warden-max-distance (default 48)
                // and the warden is not in the EMERGING pose.
                if (wardenBringBack && dist > wardenMaxDistance
                        && w.getPose() != org.bukkit.entity.Pose.EMERGING) {
                    // Horizontal point 6 blocks behind the player: view direction with Y zeroed,
                    // normalised, times -6. Example: a player facing +X at x=100 gives x=94.
                    org.bukkit.Location behind = target.getLocation().clone()
                            .add(target.getLocation().getDirection().setY(0).normalize().multiply(-6));
                    // Needs the feet block and the two above it passable, or the warden lands on
                    // the player's own location.
                    if (!behind.getBlock().isPassable()
                            || !behind.clone().add(0, 1, 0).getBlock().isPassable()
                            || !behind.clone().add(0, 2, 0).getBlock().isPassable()) {
                        behind = target.getLocation();
                    }
                    w.teleport(behind);
                    if (debug) getLogger().info("TTWARDEN brought back to "
                            + target.getName() + " (was " + (int) dist + " blocks away)");
                }

                // tick grows by 5, so tick % 100 == 0 holds every 20th update, about every 5
                // seconds.
                if (debug && tick % 100 == 0) {
                    getLogger().info(String.format("TTWARDEN status %s pose=%s anger=%d angryAt=%s hp=%.0f dist=%.1f",
                            w.getUniqueId().toString().substring(0, 8), w.getPose(),
                            w.getAnger(target),
                            w.getEntityAngryAt() == null ? "-" : w.getEntityAngryAt().getName(),
                            w.getHealth(), dist));
                }
            }
        }

        // Bukkit.getEntity returns null for an unloaded entity, so wardens in unloaded chunks also
        // drop out. They are re-added, without emerging if older than 40 ticks, once seen again.
        wardens.removeIf(uuid -> {
            final org.bukkit.entity.Entity e = org.bukkit.Bukkit.getEntity(uuid);
            final boolean gone = e == null || !e.isValid() || e.isDead();
            if (gone && debug) getLogger().info("TTWARDEN removed " + uuid + " ("
                    + (e == null ? "not loaded/removed" : e.isDead() ? "dead" : "invalid") + ")");
            return gone;
        });
    }

    @EventHandler
    public void onPlayerDeath(final org.bukkit.event.entity.PlayerDeathEvent event) {
        // Only while bring-back is off. The player is marked for the 24-block rule, and anger
        // toward them is cleared on every tracked warden that resolves to a Warden.
        if (wardenBringBack) return;
        diedSinceChase.add(event.getEntity().getUniqueId());
        for (final UUID wid : wardens) {
            if (org.bukkit.Bukkit.getEntity(wid) instanceof org.bukkit.entity.Warden) {
                ((org.bukkit.entity.Warden) org.bukkit.Bukkit.getEntity(wid))
                        .clearAnger(event.getEntity());
            }
        }
    }

    /**
     * Console and RCON only, since player senders are refused.
     */
    @Override
    public boolean onCommand(final org.bukkit.command.CommandSender sender,
            final org.bukkit.command.Command command, final String label, final String[] args) {
        if (!command.getName().equalsIgnoreCase("ttwarden")) {
            return false;
        }
        if (sender instanceof org.bukkit.entity.Player) {
            sender.sendMessage("Console / RCON only.");
            return true;
        }
        // Accepted forms are "mode normal|persistent", "bringback on|off" and "status". Each valid
        // form ends by printing the state line, and anything else prints usage only.
        if (args.length == 2 && args[0].equals("mode") && (args[1].equals("normal") || args[1].equals("persistent"))) {
            wardenNormal = args[1].equals("normal");
        } else if (args.length == 2 && args[0].equals("bringback") && (args[1].equals("on") || args[1].equals("off"))) {
            wardenBringBack = args[1].equals("on");
        } else if (!(args.length == 1 && args[0].equals("status"))) {
            sender.sendMessage("ERR usage: ttwarden mode normal|persistent | bringback on|off | status");
            return true;
        }
        sender.sendMessage("WARDEN mode=" + (wardenNormal ? "normal" : "persistent")
                + " bringback=" + (wardenBringBack ? "on" : "off") + " tracked=" + wardens.size());
        return true;
    }

    /**
     * Score is squared distance plus 1e12 for anyone not in survival or adventure. Example: a
     * creative player 10 blocks away scores 1e12+100, while a survival player 500 blocks away
     * scores 250000 and wins. Dead players are skipped, and the method returns null when no one
     * qualifies.
     */
    private static org.bukkit.entity.Player nearestTarget(final org.bukkit.entity.Entity e) {
        org.bukkit.entity.Player best = null;
        double bestScore = Double.MAX_VALUE;
        for (final org.bukkit.entity.Player p : e.getWorld().getPlayers()) {
            if (p.isDead()) continue;
            final boolean awake = p.getGameMode() == org.bukkit.GameMode.SURVIVAL
                    || p.getGameMode() == org.bukkit.GameMode.ADVENTURE;
            final double score = p.getLocation().distanceSquared(e.getLocation())
                    + (awake ? 0 : 1e12);
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    /**
     * Warden errors are caught so the dragon pass still runs this update.
     */
    private void update() {
        tick += 5;
        try {
            updateWardens();
        } catch (final RuntimeException e) {
            getLogger().warning("Warden update failed: " + e);
        }
        for (final org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            // Only discovery skips End worlds. Dragons already in the map keep being managed in
            // the loop below whatever their world.
            if (world.getEnvironment() == org.bukkit.World.Environment.THE_END) continue;
            for (final org.bukkit.entity.EnderDragon d
                    : world.getEntitiesByClass(org.bukkit.entity.EnderDragon.class)) {
                if (ours(d) && !dragons.containsKey(d.getUniqueId()) && d.getHealth() > 0
                        && d.getPhase() != org.bukkit.entity.EnderDragon.Phase.DYING) {
                    start(d);
                }
            }
        }

        final Iterator<Map.Entry<UUID, Tracked>> it = dragons.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Tracked> entry = it.next();
            final org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(entry.getKey());
            final Tracked t = entry.getValue();
            // A dragon is dropped when its entity is missing, not a dragon, invalid, dead, at zero
            // health or dying. Its bar is cleared before the entry is removed.
            if (!(entity instanceof org.bukkit.entity.EnderDragon)
                    || !entity.isValid() || entity.isDead()
                    || ((org.bukkit.entity.EnderDragon) entity).getHealth() <= 0
                    || ((org.bukkit.entity.EnderDragon) entity).getPhase()
                    == org.bukkit.entity.EnderDragon.Phase.DYING) {
                t.bar.removeAll();
                it.remove();
                if (debug) getLogger().info("TTDRAGON removed " + entry.getKey());
                continue;
            }
            final org.bukkit.entity.EnderDragon d = (org.bukkit.entity.EnderDragon) entity;
            final double maxHealth = d.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
            // Clamped to 0..1, the range BossBar.setProgress accepts. Example: 100 of 200 health
            // gives 0.5.
            t.bar.setProgress(Math.max(0, Math.min(1, d.getHealth() / maxHealth)));
            for (final org.bukkit.entity.Player p : d.getWorld().getPlayers()) {
                // Squared distance against 256², so players within 256 blocks see the bar.
                final boolean near = p.getLocation().distanceSquared(d.getLocation()) < 256 * 256;
                if (near && !t.bar.getPlayers().contains(p)) {
                    t.bar.addPlayer(p);
                }
                if (!near && t.bar.getPlayers().contains(p)) {
                    t.bar.removePlayer(p);
                }
            }

            // Drops viewers who went offline or changed world, since the loop above only visits
            // players in the dragon's world.
            for (final org.bukkit.entity.Player p : t.bar.getPlayers()) {
                if (!p.isOnline() || p.getWorld() != d.getWorld()) {
                    t.bar.removePlayer(p);
                }
            }

            final org.bukkit.entity.Player target = nearestTarget(d);
            if (target == null) continue;

            final org.bukkit.Location player = target.getLocation();
            final double dist = player.distance(d.getLocation());
            // Beyond max-distance (default 140), the dragon is teleported 30 blocks above the
            // target and its path is rebuilt.
            if (dist > maxDistance) {
                d.teleport(player.clone().add(0, 30, 0));
                recenter(d, t, target, true);
            } else if (t.origin == null || !target.getUniqueId().equals(t.target)
                    || Math.hypot(player.getBlockX() - t.origin.getX(),
                    player.getBlockZ() - t.origin.getZ()) > recenterDistance) {
                recenter(d, t, target, false);
            }

            // Each update, HOVER is switched to CIRCLING.
            if (d.getPhase() == org.bukkit.entity.EnderDragon.Phase.HOVER) {
                d.setPhase(org.bukkit.entity.EnderDragon.Phase.CIRCLING);
            }

            // A phase change restamps phaseSince. Strafing for more than 400 counted ticks (about
            // 20 s) is forced back to circling.
            if (d.getPhase() != t.phase) {
                t.phase = d.getPhase();
                t.phaseSince = tick;
            } else if (t.phase == org.bukkit.entity.EnderDragon.Phase.STRAFING && tick - t.phaseSince > 400) {
                d.setPhase(org.bukkit.entity.EnderDragon.Phase.CIRCLING);
                if (debug) getLogger().info("TTDRAGON strafe took too long, back to circling "
                        + d.getUniqueId().toString().substring(0, 8));
            }

            if (debug && tick % 100 == 0) {
                getLogger().info(String.format("TTDRAGON status %s phase=%s hp=%.0f/%.0f bar=%.3f viewers=%d dist=%.1f y=%.0f target=%s",
                        d.getUniqueId().toString().substring(0, 8),
                        d.getPhase(), d.getHealth(), maxHealth, t.bar.getProgress(),
                        t.bar.getPlayers().size(), dist, d.getLocation().getY(), target.getName()));
            }
        }
    }

    /**
     * The entry goes into the map before recenter so later updates see it. The bar starts with no
     * viewers until update adds nearby players. The first recenter is forced, but only if there is
     * a player to target.
     */
    private void start(final org.bukkit.entity.EnderDragon dragon) {
        final BossBar bar = org.bukkit.Bukkit.createBossBar(
                "Ender Dragon", BarColor.PURPLE, BarStyle.SOLID, new BarFlag[0]);
        final Tracked t = new Tracked(bar);
        dragons.put(dragon.getUniqueId(), t);

        final org.bukkit.entity.Player target = nearestTarget(dragon);
        if (target != null) {
            recenter(dragon, t, target, true);
        }

        dragon.setPhase(org.bukkit.entity.EnderDragon.Phase.CIRCLING);
        if (debug) getLogger().info("TTDRAGON started " + dragon.getUniqueId());
    }

    /**
     * Moves the fight origin to the player's ground position and rebuilds
     * the 24 flight nodes as three rings around it.
     */
    private void recenter(final org.bukkit.entity.EnderDragon dragon, final Tracked t,
            final org.bukkit.entity.Player target, final boolean forced) {
        final net.minecraft.world.entity.boss.enderdragon.EnderDragon nms =
                ((org.bukkit.craftbukkit.entity.CraftEnderDragon) dragon).getHandle();
        final net.minecraft.world.level.Level level = nms.level();

        final org.bukkit.Location player = target.getLocation();
        final int playerY = player.getBlockY();

        // y is the lower of the column's surface height and the player's block Y + 1. Example: a
        // player at y=20 in a cave under a surface at 70 gets an origin at y=21.
        final int surface = level.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new net.minecraft.core.BlockPos(player.getBlockX(), 0, player.getBlockZ())).getY();
        final int y = Math.min(surface, playerY + 1);

        final net.minecraft.core.BlockPos origin =
                new net.minecraft.core.BlockPos(player.getBlockX(), y, player.getBlockZ());
        // Fight origin and podium are both set to the same point.
        nms.setFightOrigin(origin);
        nms.setPodium(origin);

        if (nodesField != null) {
            try {
                final net.minecraft.world.level.pathfinder.Node[] nodes =
                        (net.minecraft.world.level.pathfinder.Node[]) nodesField.get(nms);
                // When the array has not been filled yet, findClosestNode is called first. The
                // loop below then replaces all 24 Node objects.
                if (nodes[0] == null) {
                    nms.findClosestNode();
                }
                final int seaLevel = level.getSeaLevel();
                // Nodes 0–11 use radius 60 with angle steps of π/12, nodes 12–19 radius 40 with
                // steps of π/8, and nodes 20–23 radius 20 with steps of π/4, all starting at -π.
                for (int i = 0; i < 24; i++) {
                    final double angle;
                    final int radius;
                    final int height;
                    if (i < 12) {
                        radius = 60;
                        angle = -Math.PI + 0.2617994 * i;
                        height = 5;
                    } else if (i < 20) {
                        radius = 40;
                        angle = -Math.PI + 0.39269908169872414 * (i - 12);
                        height = 15;
                    } else {
                        radius = 20;
                        angle = -Math.PI + 0.7853981633974483 * (i - 20);
                        height = 15;
                    }

                    // The angle is doubled, so each ring covers the full circle twice over its
                    // index range, and the radius is scaled by ring-scale. Example with 0.6 for
                    // i=0: 2·(-π) gives cos 1 and sin about 0, so the node sits 36 blocks east of
                    // the origin.
                    final int x = origin.getX() + (int) Math.floor(radius * ringScale * Math.cos(2 * angle));
                    final int z = origin.getZ() + (int) Math.floor(radius * ringScale * Math.sin(2 * angle));

                    final int terrain = level.getHeightmapPos(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new net.minecraft.core.BlockPos(x, 0, z)).getY();
                    // Node Y is the highest of sea level + 10, origin Y + 12, and terrain + ring
                    // height. Example: sea 63, origin 70, terrain 90, height 5 gives max(73, 82,
                    // 95) = 95.
                    final int ringY = Math.max(Math.max(seaLevel + 10,
                            origin.getY() + 12), terrain + height);
                    nodes[i] = new net.minecraft.world.level.pathfinder.Node(x, ringY, z);
                }
            } catch (final ReflectiveOperationException | RuntimeException e) {
                getLogger().warning("Could not re-centre dragon path: " + e);
            }
        }

        // These two values are what update compares to decide the next non-forced recenter.
        t.origin = origin;
        t.target = target.getUniqueId();
        if (debug) getLogger().info("TTDRAGON recenter " + dragon.getUniqueId().toString().substring(0, 8)
                + " on " + target.getName() + " at " + origin.toShortString()
                + (forced ? " (forced)" : ""));
    }

    /**
     * Dragon parts are resolved to the dragon. Unless break-blocks is set, emptying blockList
     * keeps the explosion but destroys no blocks.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onExplode(final EntityExplodeEvent event) {
        org.bukkit.entity.Entity source = event.getEntity();
        if (source instanceof org.bukkit.entity.EnderDragonPart) {
            source = ((org.bukkit.entity.EnderDragonPart) source).getParent();
        }
        if (!breakBlocks && ours(source)) {
            event.blockList().clear();
        }
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onRemove(final com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent event) {
        // Debug only: logs where a tagged warden left the world, its pose and whether it was dead.
        if (debug && oursWarden(event.getEntity())) {
            getLogger().info("TTWARDEN left the world " + event.getEntity().getUniqueId()
                    + " at " + event.getEntity().getLocation().toVector()
                    + " pose=" + event.getEntity().getPose()
                    + " dead=" + event.getEntity().isDead());
        }
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onPhase(final org.bukkit.event.entity.EnderDragonChangePhaseEvent event) {
        // Debug only: logs each phase transition of a tagged dragon.
        if (debug && ours(event.getEntity())) {
            getLogger().info("TTDRAGON phase " + event.getEntity().getUniqueId().toString().substring(0, 8)
                    + " " + event.getCurrentPhase() + " -> " + event.getNewPhase());
        }
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(final org.bukkit.event.entity.EntityDamageEvent event) {
        // Debug only, and only for damage to players. Dragon parts are resolved to the parent on
        // both the direct and the causing entity.
        if (!debug || !(event.getEntity() instanceof org.bukkit.entity.Player)) return;
        final org.bukkit.damage.DamageSource d = event.getDamageSource();
        org.bukkit.entity.Entity direct = d.getDirectEntity();
        org.bukkit.entity.Entity causing = d.getCausingEntity();
        if (direct instanceof org.bukkit.entity.EnderDragonPart) {
            direct = ((org.bukkit.entity.EnderDragonPart) direct).getParent();
        }
        if (causing instanceof org.bukkit.entity.EnderDragonPart) {
            causing = ((org.bukkit.entity.EnderDragonPart) causing).getParent();
        }
        String from = null;
        // The first matching branch wins. Any area effect cloud counts as dragon breath whatever
        // its source, and MAGIC damage caused by a tagged dragon counts too.
        if (oursWarden(direct) || oursWarden(causing)) {
            from = event.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.SONIC_BOOM
                    ? "warden sonic boom" : "warden melee";
        } else if (direct instanceof org.bukkit.entity.AreaEffectCloud
                || (ours(causing) && event.getCause()
                == org.bukkit.event.entity.EntityDamageEvent.DamageCause.MAGIC)) {
            from = "dragon breath";
        } else if (direct instanceof org.bukkit.entity.DragonFireball) {
            from = "dragon fireball";
        } else if (ours(direct) || ours(causing)) {
            from = "dragon body";
        }
        // Damage matching none of the branches is not logged.
        if (from != null) {
            getLogger().info(String.format("TTDRAGON damage %s took %.1f from %s (cause %s, type %s)",
                    event.getEntity().getName(),
                    event.getFinalDamage(), from, event.getCause(),
                    d.getDamageType().getKey().getKey()));
        }
    }
}
