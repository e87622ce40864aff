/*
 * Stages a timed scene in which a hole made of display entities forms above a player, strips the
 * blocks around him ring by ring, and afterwards keeps every player in that world group spectating
 * it. The blackhole command records the group, then a Run takes chunk snapshots a few per tick,
 * scans them off the main thread into rings of packed block positions bucketed by distance, and
 * removes them under a time budget while it moves a spectator camera, debris, particles and sounds
 * on a fixed tick schedule. A single one-tick timer advances the run, each player's After view and
 * each Hole's animation, and stops itself when all are gone. Consumed groups persist in a text
 * file; the event handlers re-lock players who join or change world, and chunks outside a kept
 * corridor are forgotten on the client.
 */
package ttmc.blocks;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.level.ChunkPos;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * BLACKHOLE: a black hole forms over a player and consumes the blocks
 * around him, ring by ring, while he watches from a spectator camera.
 * Afterwards everyone in that world group is kept spectating the hole,
 * with the chunks outside a small corridor forgotten on their client.
 */
public final class BlackHole implements Listener {

    /**
     * Every display this class spawns carries this scoreboard tag: enable deletes tagged entities
     * still present, the void sweep and the entity pull skip them, and onStopSpectating only
     * guards spectator targets that have it.
     */
    static final String TAG = "ttbh";
    /**
     * Glyph text uses this font key only when the viewer has the pack loaded; otherwise sprite
     * draws a plain dot in the default font.
     */
    static final Key FONT = Key.key("kaiser", "blackhole");
    /**
     * Hole.spawn draws CORE as the core, HALO as the halo and DISK as both faces of the disk, each
     * in FONT.
     */
    static final String CORE = "\ue100";
    static final String HALO = "\ue101";
    static final String DISK = "\ue102";
    /** Scene ticks. */
    static final int FORM   = 40;
    /**
     * Only relabels the state from consuming to collapsing; frontAndRemove's own ramp, (t - 24) /
     * 166, also reaches the full radius at tick 190.
     */
    static final int CONSUME_END = 190;
    /**
     * From this tick on the front is unbounded, removeBlocks spawns no more debris, the debris
     * pull triples, and cameraTick freezes the orbit and plunges for the 24 ticks left before
     * VOID.
     */
    static final int DIVE = 190;
    /** The camera reaches the hole and the world goes dark. */
    static final int VOID   = 214;
    /**
     * At this tick finish hands the camera to an after-view; later ticks of the run only clear
     * what the scan left.
     */
    static final int END    = 260;
    /** Most debris displays in flight at once. */
    static final int MAX_DEBRIS = 260;

    /** Glyph metrics: height of a glyph at size 1.0 and its vertical center. */
    static final float GLYPH_H = 3.2f;
    /**
     * spriteXf moves each glyph down by size times GLYPH_CY so it turns about its middle, and
     * animate divides block sizes by GLYPH_H, so a 22-block core becomes a scale of 22 / 3.2 =
     * 6.875.
     */
    static final float GLYPH_CY = 0.125f;
    /** Camera orbit step per tick. */
    static final double ORBIT = Math.toRadians(0.11);
    /** Largest distance of the after-view camera from the hole. */
    static final double HERO_DIST = 40;
    /** Eye height over the hole. */
    static final double HERO_UP = 4;

    private final JavaPlugin plugin;
    /**
     * Only used to cancel its pending work right before a run is created.
     */
    private final ChunkReplacer replacer;
    /**
     * Decides per player whether the hole glyphs or the fallback dot and black cube are drawn.
     */
    private final BlockPack pack;
    private final Random rnd = new Random();

    /** group -> "world cx cy cz gy radius heroAng" of the hole that consumed it. */
    private final Map<String, String> consumed = new LinkedHashMap<>();
    /**
     * The command refuses a second scene while run is set; last keeps the most recent finished run
     * so bhstatus can still report it, until its world unloads.
     */
    private Run run, last;
    /**
     * Each Run takes the current value and advances it in its field initializer, so ids start at 1
     * and only appear in logs and status replies.
     */
    private int nextId = 1;
    /**
     * The single repeating one-tick timer; ensureTask creates it only when null, and tick cancels
     * and clears it once no run, after-view or hole is left.
     */
    private BukkitTask task;
    /** One hole per world, kept while someone looks at it. */
    private final Map<String, Hole> holes = new HashMap<>();
    /** Online players looking at a consumed world's hole. */
    private final Map<UUID, After> after = new HashMap<>();
    /** Released players and when their release expires. */
    private final Map<UUID, Long> released = new HashMap<>();
    /** Players in the void: chunks outside the kept set are forgotten
     *  on their client. */
    private final Map<UUID, Set<Long>> voidView = new HashMap<>();
    /** Diagnostics: chunks each void player was told to forget. */
    private final Map<UUID, Integer> forgotten = new HashMap<>();

    /**
     * Only stores the collaborators; enable has to be called before anything is loaded, listened
     * to or drawn.
     */
    public BlackHole(JavaPlugin plugin, ChunkReplacer replacer, BlockPack pack) {
        this.plugin = plugin;
        this.replacer = replacer;
        this.pack = pack;
    }

    public void enable() {
        // Loading first matters: the delayed lock below and every event handler read consumed.
        load();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Displays are spawned non-persistent, but tagged ones can still be present in loaded
        // worlds, so they are deleted before new ones are made.
        for (World w : Bukkit.getWorlds())
            for (Entity e : w.getEntities())
                if (e.getScoreboardTags().contains(TAG)) e.remove();
        // players already online in a consumed world get locked after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs 40 ticks after enabling; each player standing in any world of a consumed group
            // gets a fresh after-view and void.
            for (Player p : Bukkit.getOnlinePlayers())
                if (consumed(p.getWorld())) lockAfter(p);
        }, 40);
    }

    /**
     * Releases the run's chunk tickets, camera and debris, then removes every after-view camera
     * and every hole's displays; the timer, voidView and the consumed store are left as they are.
     */
    public void disable() {
        if (run != null) run.cleanup();
        for (After a : after.values()) a.remove();
        after.clear();
        for (Hole h : holes.values()) h.remove();
        holes.clear();
    }

    // ---- world groups and the persistent store ---------------------------

    static String groupOf(String world) {
        // Worlds of one group share a prefix: "survival_nether" drops its seven suffix characters
        // and "survival_the_end" its eight, both giving "survival"; any other name is its own
        // group.
        if (world.endsWith("_nether")) return world.substring(0, world.length() - 7);
        if (world.endsWith("_the_end")) return world.substring(0, world.length() - 8);
        return world;
    }

    /**
     * Counts the whole group, so once an overworld is consumed its nether and end also report
     * true; a null world is never consumed.
     */
    public boolean consumed(World w) { return w != null && consumed.containsKey(groupOf(w.getName())); }

    /**
     * One line per consumed group, read by load and rewritten in full by save.
     */
    private File file() { return new File(plugin.getDataFolder(), "blackhole_consumed.txt"); }

    private void load() {
        try {
            if (!file().isFile()) return;
            for (String line : Files.readAllLines(file().toPath())) {
                // The limit of 2 keeps everything after the group name as one string, the seven
                // hole fields written by the blackhole command.
                String[] sp = line.trim().split(" ", 2);
                String name = sp[0];
                if (name.isEmpty()) continue;
                // drop entries for worlds that no longer exist
                if (Bukkit.getWorld(name) == null
                        && !new File(Bukkit.getWorldContainer(), name).isDirectory()) continue;
                // A line with only a name maps to an empty string, which holeFor treats as having
                // no stored position.
                consumed.put(name, sp.length > 1 ? sp[1] : "");
            }
            save();
        } catch (Exception e) {
            // A failure stops reading and is only logged; entries read before it stay in consumed
            // and the rewrite is skipped.
            plugin.getLogger().warning("blackhole_consumed.txt unreadable: " + e);
        }
    }

    /**
     * Rewrites the whole file from consumed in insertion order, writing just the group name when
     * its value is empty; a write failure is logged and the in-memory map stays as it is.
     */
    private void save() {
        try {
            plugin.getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : consumed.entrySet())
                sb.append(e.getKey()).append(e.getValue().isEmpty() ? "" : " " + e.getValue()).append('\n');
            Files.writeString(file().toPath(), sb.toString());
        } catch (Exception e) {
            plugin.getLogger().warning("blackhole_consumed.txt not saved: " + e);
        }
    }

    // ---- math ------------------------------------------------------------

    private static double mspt() { try { return Bukkit.getServer().getAverageTickTime(); } catch (Throwable t) { return 0; } }

    /**
     * Minecraft yaw is 0 facing +Z and grows clockwise seen from above, so a target at dx = 1, dz
     * = 0 gives atan2(-1, 0) = -90 degrees, facing +X.
     */
    private static float yaw(double dx, double dz) { return (float) Math.toDegrees(Math.atan2(-dx, dz)); }
    /**
     * Pitch is negative when looking up: a target one block up and one block away horizontally
     * gives -45 degrees.
     */
    private static float pitch(double dx, double dy, double dz) {
        return (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }
    /**
     * Smoothstep clamped to 0..1: ease(0.25) = 0.0625 * 2.5 = 0.15625 and ease(0.5) = 0.5, with
     * zero slope at both ends.
     */
    private static double ease(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
    /**
     * Not clamped; callers that need a bounded result pass an eased or clamped t.
     */
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Chunk x fills the high 32 bits and z the low 32; masking z keeps a negative z from
     * sign-extending over x, so key(1, -1) is 0x1FFFFFFFF.
     */
    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    /**
     * Yaw and pitch are taken from the offset to the target, so the returned location looks at
     * (tx, ty, tz).
     */
    private static Location look(World w, double x, double y, double z,
                                 double tx, double ty, double tz) {
        return new Location(w, x, y, z,
                yaw(tx - x, tz - z), pitch(tx - x, ty - y, tz - z));
    }

    // ---- displays --------------------------------------------------------

    /** Invisible item display the player spectates. */
    private ItemDisplay camera(Location where) {
        // A view range of 0 keeps the display unrendered while it still serves as a spectator
        // target; the 2-tick teleport duration smooths moves between the every-other-tick camera
        // updates.
        return where.getWorld().spawn(where, ItemDisplay.class, d -> {
            d.setPersistent(false);
            d.addScoreboardTag(TAG);
            d.setTeleportDuration(2);
            d.setViewRange(0f); // invisible
        });
    }

    /** A glyph: no-pack fallback is a plain round dot. */
    private TextDisplay sprite(Location at, String glyph, boolean billboard, boolean withPack) {
        // Starts at scale 0.001, effectively hidden until animate gives it a size; billboard
        // CENTER makes it face the viewer, FIXED leaves the orientation to the transformation.
        return at.getWorld().spawn(at, TextDisplay.class, d -> {
            d.setPersistent(false);
            d.addScoreboardTag(TAG);
            d.text(withPack ? Component.text(glyph).font(FONT) : Component.text("\u25cf"));
            d.setBillboard(billboard ? Display.Billboard.CENTER : Display.Billboard.FIXED);
            d.setBrightness(new Display.Brightness(15, 15));
            d.setShadowed(false);
            d.setSeeThrough(false);
            d.setDefaultBackground(false);
            d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            // A very wide line width keeps a glyph from wrapping onto a second line.
            d.setLineWidth(4000);
            d.setViewRange(6);
            d.setInterpolationDuration(2);
            d.setTransformation(new Transformation(
                    new Vector3f(), new Quaternionf(), new Vector3f(0.001f), new Quaternionf()));
        });
    }

    /**
     * Brightness is fixed to the given light level (0 for the black core, 15 for embers) and the
     * scale starts at 0.001 until animate sets it.
     */
    private BlockDisplay block(Location at, BlockData bd, int gamma, float viewRange) {
        return at.getWorld().spawn(at, BlockDisplay.class, d -> {
            d.setPersistent(false);
            d.addScoreboardTag(TAG);
            d.setBlock(bd);
            d.setBrightness(new Display.Brightness(gamma, gamma));
            d.setInterpolationDuration(2);
            d.setViewRange(viewRange);
            d.setTransformation(new Transformation(
                    new Vector3f(), new Quaternionf(), new Vector3f(0.001f), new Quaternionf()));
        });
    }

    /** Transformation for a block display of the given size, rotated
     *  and centered on offset. */
    private static Transformation box(Vector3f offset, Vector3f size, Quaternionf rot) {
        // Block displays grow from a corner, so the translation is the offset minus half of the
        // rotated size: size 2, no rotation and offset 0 gives (-1, -1, -1), centering the cube on
        // the entity.
        Vector3f half = new Vector3f(size).mul(0.5f).rotate(rot);
        return new Transformation(new Vector3f(offset).sub(half), rot, size, new Quaternionf());
    }

    /** Disk plane, tilted 17 degrees toward the hero angle. */
    private static Quaternionf diskTiltFor(double heroAng) {
        // The normal is the up vector leaned 17 degrees toward heroAng, (sin 17 cos a, cos 17, sin
        // 17 sin a); the returned rotation turns local +Z onto it, and Hole uses the same rotation
        // to lay embers and sparks in the disk's local XY plane.
        final double tilt = Math.toRadians(17);
        Vector3f toHole = new Vector3f((float) Math.cos(heroAng), 0, (float) Math.sin(heroAng));
        Vector3f normal = new Vector3f(0, (float)Math.cos(tilt), 0).add(toHole.mul((float)Math.sin(tilt))).normalize();
        return new Quaternionf().rotationTo(new Vector3f(0, 0, 1), normal);
    }

    /** Orbit distance, pulled in for small radii. */
    static double heroDist(int radius) { return Math.min(HERO_DIST, radius * 0.7); }

    /** Where the after-view camera sits at phase t, looking at the hole. */
    private static Location heroAt(World w, double cx, double cy, double cz,
                                   int radius, double heroAng, int t) {
        // For radius 64 this is min(40, 44.8) = 40 blocks; for the smallest command radius of 32
        // it is 22.4.
        double d = heroDist(radius);
        // Phase grows by 2 per after-view update, which runs every other server tick, so one sway
        // cycle of 2π / 0.004 ≈ 1571 phase units lasts about 1571 server ticks.
        double sway = Math.sin(t * 0.004);
        double px = cx + Math.cos(heroAng) * d;
        double pz = cz + Math.sin(heroAng) * d;
        // sway sideways, but keep the camera inside its own chunk
        int cbx = (int) Math.floor(px) >> 4, cbz = (int) Math.floor(pz) >> 4;
        px += -Math.sin(heroAng) * 3.0 * sway;
        pz += Math.cos(heroAng) * 3.0 * sway;
        px = Math.max(cbx * 16 + 0.6, Math.min(cbx * 16 + 15.4, px));
        pz = Math.max(cbz * 16 + 0.6, Math.min(cbz * 16 + 15.4, pz));
        // The eye sits HERO_UP above the hole center plus up to 0.8 blocks of vertical sway, aimed
        // half a block below the center.
        return look(w, px, cy + HERO_UP + 0.8 * sway, pz, cx, cy - 0.5, cz);
    }

    /** The chunks kept visible in the void: a corridor along the hero
     *  angle through the hole; everything else is forgotten client-side. */
    static Set<Long> keepChunks(double cx, double cz, int radius, double heroAng) {
        // Samples a line through the hole along heroAng from 38 blocks on the far side (negative
        // s) to 1.5 blocks past the camera distance, every half block and at lateral offsets of
        // -3.6, 0 and 3.6, keeping each sample's chunk; for radius 64 that is 160 steps of three
        // samples.
        Set<Long> keep = new HashSet<>();
        double d = heroDist(radius);
        for (double s = -38; s <= d + 1.5; s += 0.5) {
            for (double w : new double[]{-3.6, 0, 3.6}) {
                double x = cx + Math.cos(heroAng) * s - Math.sin(heroAng) * w;
                double z = cz + Math.sin(heroAng) * s + Math.cos(heroAng) * w;
                keep.add(key((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
            }
        }
        return keep;
    }

    /** Make one client forget a chunk. */
    private void forget(Player p, int cx, int cz) {
        // The forget packet goes straight to the player's network connection; the count feeds the
        // forgot field of bhstatus, and any failure is swallowed without raising it.
        try {
            ((CraftPlayer) p).getHandle().connection
                    .send(new ClientboundForgetLevelChunkPacket(new ChunkPos(cx, cz)));
            forgotten.merge(p.getUniqueId(), 1, Integer::sum);
        } catch (Throwable ignored) {}
    }

    /** Forget every chunk around the player outside the keep set (chunks
     *  sent later are handled by {@link #onChunkSent}). */
    private void voidOut(Player p, Set<Long> keep) {
        // The keep set is registered before the sweep so onChunkSent filters any chunk sent from
        // now on; the sweep then forgets a square centered on the player's current chunk.
        voidView.put(p.getUniqueId(), keep);
        Location l = p.getLocation();
        int pcx = l.getBlockX() >> 4, pcz = l.getBlockZ() >> 4;
        // Uses the largest of the server, world and player send distances; a failure of the last
        // lookup leaves the first two.
        int sd = Math.max(Bukkit.getViewDistance(), p.getWorld().getViewDistance());
        try { sd = Math.max(sd, p.getSendViewDistance()); } catch (Throwable ignored) {}
        // cover the whole send distance plus a margin, capped
        int r = Math.min(40, sd + 2);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                if (!keep.contains(key(pcx + dx, pcz + dz))) forget(p, pcx + dx, pcz + dz);
    }

    /**
     * Stops filtering and clears the diagnostic count; chunks already forgotten are not resent
     * here.
     */
    private void voidEnd(Player p) { voidView.remove(p.getUniqueId()); forgotten.remove(p.getUniqueId()); }

    /** Chunks sent to a player in the void are forgotten again unless kept. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkSent(PlayerChunkLoadEvent e) {
        // Runs at MONITOR for every chunk sent; players without a keep set, and chunks of a world
        // whose group is not consumed, are left alone even if an entry lingers.
        Set<Long> keep = voidView.get(e.getPlayer().getUniqueId());
        if (keep == null || !consumed(e.getWorld())) return;
        Chunk c = e.getChunk();
        if (!keep.contains(key(c.getX(), c.getZ())))
            forget(e.getPlayer(), c.getX(), c.getZ());
    }

    // ---- the hole --------------------------------------------------------

    /** Bright blocks used for the embers orbiting the hole. */
    private static final Material[] EMBERS = {
        Material.SHROOMLIGHT, Material.OCHRE_FROGLIGHT, Material.PEARLESCENT_FROGLIGHT,
        Material.SEA_LANTERN, Material.MAGMA_BLOCK, Material.SHROOMLIGHT };

    /** One ember orbiting in the disk plane. */
    private final class Ember {
        final BlockDisplay e;
        final double r, speed, phase, wobble;
        final float size;

        /**
         * Inner embers orbit faster, speed scaling as (8 / r) ^ 1.5 with a ±15% spread: r = 8
         * gives about 0.55, r = 24 about 0.55 × 0.19 ≈ 0.106; a wobble of up to ±0.8 lifts the
         * ember off the disk plane.
         */
        Ember(BlockDisplay e, double r, float size) {
            this.e = e; this.r = r; this.size = size;
            speed = 0.55 * Math.pow(8.0 / r, 1.5) * (0.85 + rnd.nextDouble() * 0.3);
            phase = rnd.nextDouble() * Math.PI * 2.0;
            wobble = (rnd.nextDouble() - 0.5) * 1.6;
        }
    }

    /** Everything a hole is made of, drawn over its position. */
    private final class Hole {
        final World world;
        final double cx, cy, cz;
        /**
         * Ground y of the hole, below the floating center cy.
         */
        final double gy;
        final int radius;
        /**
         * heroAng sets the disk tilt and the kept corridor; holeFor passes the stored angle for
         * both fields.
         */
        final double camAng, heroAng;
        final boolean withPack;
        /**
         * diskTilt rotates local XY into the disk plane; diskNormal is local +Z under it and
         * drives the debris swirl.
         */
        final Quaternionf diskTilt;
        final Vector3f diskNormal;
        /** Chunks kept visible for players in the void around this hole. */
        final Set<Long> keep;
        /**
         * With the pack, halo, disk and diskBack are drawn and coreBlock stays null; without it,
         * only core and coreBlock exist.
         */
        TextDisplay core, halo, disk, diskBack;
        BlockDisplay coreBlock;
        final List<Ember> embers = new ArrayList<>();
        /**
         * Scale factor, written each tick by Run.grow during a run and fixed at 1.2 for holes
         * built by holeFor.
         */
        double g;
        /**
         * Grows by 2 per animate call, so with the every-other-tick calls it counts ticks.
         */
        int age;
        /** Direction from the camera to the hole; the halo is placed along it. */
        Vector3f viewDir;

        /**
         * Keeps the last direction when the camera is within 0.01 block of the center (squared
         * length 1e-4), since normalizing a near-zero vector gives no usable direction.
         */
        void view(Location from) {
            Vector3f v = new Vector3f(
                    (float) (cx - from.getX()), (float) (cy - from.getY()),
                    (float) (cz - from.getZ()));
            if (v.lengthSquared() > 1.0e-4) viewDir = v.normalize();
        }

        Hole(World world, double cx, double cy, double cz, double gy,
             int radius, double camAng, double heroAng, boolean withPack) {
            this.world = world;
            this.cx = cx; this.cy = cy; this.cz = cz; this.gy = gy;
            this.radius = radius; this.camAng = camAng; this.heroAng = heroAng;
            this.withPack = withPack;
            this.diskTilt = diskTiltFor(heroAng);
            this.diskNormal = new Vector3f(0, 0, 1).rotate(diskTilt);
            // Computed once from the center and heroAng; lockAfter passes this set to voidOut.
            this.keep = keepChunks(cx, cz, radius, heroAng);
        }

        Location at() { return new Location(world, cx, cy, cz); }

        /**
         * Displays are created at the center at near-zero scale; the first animate call sizes and
         * places them from g.
         */
        void spawn(double g) {
            Location at = at();
            this.g = g;
            if (withPack) {
                halo = sprite(at, HALO, true, true);
                // The halo is the only sprite moved each frame, so only it needs the 2-tick
                // teleport smoothing.
                halo.setTeleportDuration(2);
                disk = sprite(at, DISK, false, true);
                // flat sprites are one-sided: a twin turned half a
                // turn shows the far side
                diskBack = sprite(at, DISK, false, true);
                core = sprite(at, CORE, true, true);
            } else {
                // no font: a black dot plus a black cube core
                core = sprite(at, CORE, true, false);
                // Recolors the fallback dot from sprite to near-black.
                core.text(Component.text("\u25cf").color(TextColor.color(0x05000A)));
                // Brightness 0 keeps the fallback cube black; its view range of 6 matches the
                // sprites.
                coreBlock = block(at, Material.BLACK_CONCRETE.createBlockData(), 0, 6f);
            }
            // embers orbiting in the disk plane
            for (int i = 0; i < 28; i++) {
                double r = 9 + rnd.nextDouble() * 15;
                float s = (float) (0.35 + rnd.nextDouble() * 0.75);
                embers.add(new Ember(block(at, EMBERS[i % EMBERS.length].createBlockData(), 15, 6f), r, s));
            }
        }

        /**
         * Calls are two ticks apart, so turn grows by 0.07 radians per call and every rotating
         * part stays in step with it.
         */
        void animate() {
            age += 2;
            float turn = (float) (age * 0.035);
            if (core != null) {
                // With the pack and g = 1 the core scale is 22 / 3.2 = 6.875, without it 12 / 3.2
                // = 3.75, pulsing by ±2%.
                float size = (float) ((withPack ? 22.0 : 12.0) / GLYPH_H
                        * g * (1 + 0.02 * Math.sin(age * 0.3)));
                spriteXf(core, size, 0, null, 0);
            }
            if (halo != null) {
                // the halo sits 34 blocks behind the hole, seen from the camera
                float hf = viewDir != null ? 34f : 0;
                if (viewDir != null)
                    halo.teleport(new Location(world,
                            cx + viewDir.x * hf, cy + viewDir.y * hf, cz + viewDir.z * hf));
                // At g = 1 the halo scale is 88 / 3.2 = 27.5, breathing by ±3.5% and turning by
                // -0.5 times turn about its facing axis.
                spriteXf(halo, (float) (88.0 / GLYPH_H * g * (1 + 0.035
                        * Math.sin(age * 0.17))), -turn * 0.5f, null, 0);
            }
            if (disk != null) {
                // g * 1.05 is capped at 1.2, so the disk stops at scale 52 / 3.2 × 1.2 = 19.5 even
                // while the core swells to g = 1.4 after the void.
                float ds = (float) (52.0 / GLYPH_H * Math.min(1.2, g * 1.05));
                // The roll spins the disk within its tilted plane at 2.2 times turn; the back face
                // uses the same rotation turned half a turn about its Y so its visible side faces
                // the other way.
                Quaternionf roll = new Quaternionf(diskTilt).rotateZ(turn * 2.2f);
                spriteXf(disk, ds, 0, roll, 0);
                spriteXf(diskBack, ds, 0,
                        new Quaternionf(roll).rotateY((float) Math.PI), 0);
            }
            if (coreBlock != null) {
                // The fallback cube is 8 × g blocks on a side, tumbling about Y and X, and box
                // centers it on the entity.
                float s = (float) (8 * g);
                Quaternionf tilt = new Quaternionf().rotateY(turn).rotateX(turn * 0.7f);
                // A zero delay makes the client start the two-tick interpolation as soon as each
                // new transformation arrives.
                coreBlock.setInterpolationDelay(0);
                coreBlock.setTransformation(box(new Vector3f(), new Vector3f(s), tilt));
            }
            for (Ember em : embers) {
                // Positions lie in the disk's local XY plane, scaled by g and then tilted; they
                // are transformation offsets, so the ember entities themselves stay at the hole
                // center.
                double a = em.phase + age * em.speed * 0.1;
                double rr = em.r * g;
                Vector3f pos = new Vector3f(
                        (float) (Math.cos(a) * rr), (float) (Math.sin(a) * rr), (float) em.wobble).rotate(diskTilt);
                // Embers shrink with g while the hole forms but do not grow past their own size
                // when g exceeds 1.
                float es = (float) (em.size * Math.min(1, g));
                em.e.setInterpolationDelay(0);
                em.e.setTransformation(box(pos, new Vector3f(es),
                        new Quaternionf().rotateXYZ((float) a, (float) (a * 1.3), 0)));
            }
            // portal streaks toward the hole, end rod sparks along the disk
            if (g > 0.05) {
                Location at = at();
                for (int i = 0; i < 9; i++) {
                    double s = 10 + rnd.nextDouble() * 16;
                    Vector v = new Vector(rnd.nextGaussian(), rnd.nextGaussian() * 0.3, rnd.nextGaussian())
                            .normalize().multiply(s);
                    world.spawnParticle(Particle.PORTAL, at, 0, v.getX(), v.getY(), v.getZ(), 1);
                }
                for (int i = 0; i < 3; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    double rr = (8 + rnd.nextDouble() * 15) * g;
                    Vector3f pos = new Vector3f((float)(Math.cos(a)*rr), (float)(Math.sin(a)*rr), 0).rotate(diskTilt);
                    Vector3f vel = new Vector3f((float)-Math.sin(a), (float)Math.cos(a), 0).rotate(diskTilt).mul(0.06f);
                    world.spawnParticle(Particle.END_ROD, cx + pos.x, cy + pos.y, cz + pos.z, 0,
                            vel.x, vel.y, vel.z);
                }
            }
        }

        /** Sizes and rotates a glyph about its own center. */
        void spriteXf(TextDisplay d, float size, float zrot, Quaternionf q, float segment) {
            Vector3f g = new Vector3f(0, GLYPH_CY, 0);
            Quaternionf rot = q != null ? q : new Quaternionf().rotateZ(zrot);
            Vector3f t = new Vector3f(g).mul(size).rotate(rot).negate().add(0, 0, -segment);
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(2);
            d.setTransformation(new Transformation(t, rot, new Vector3f(size), new Quaternionf()));
        }

        /**
         * Removes every display that was created and empties the ember list.
         */
        void remove() {
            for (Entity e : new Entity[]{core, halo, disk, diskBack, coreBlock})
                if (e != null) e.remove();
            for (Ember em : embers) em.e.remove();
            embers.clear();
        }
    }

    private Hole holeFor(World w) {
        // Reuses the world's hole, so every looker in one world shares the same displays.
        Hole h = holes.get(w.getName());
        if (h != null) return h;
        // use the stored hole position if this world is the one that was consumed
        String own = consumed.get(groupOf(w.getName()));
        double cx = w.getSpawnLocation().getX(), cy = w.getSpawnLocation().getY(), cz = w.getSpawnLocation().getZ();
        int radius = 64; double camAng = 0;
        if (own != null && !own.isEmpty()) {
            // Fields are world, cx, hole cy, cz, ground gy, radius, heroAng: cy here takes the
            // ground height from o[4] and is raised below the same way Run does, and o[6] serves
            // as both angles. A malformed field stops parsing and keeps whatever was assigned
            // before it.
            String[] o = own.split(" ");
            try {
                if (o[0].equals(w.getName())) {
                    cx = Double.parseDouble(o[1]); cy = Double.parseDouble(o[4]); cz = Double.parseDouble(o[3]);
                    radius = Integer.parseInt(o[5]); camAng = Double.parseDouble(o[6]);
                }
            } catch (Exception ignored) {}
        }
        // the hole floats above the ground level
        double top = Math.min(w.getMaxHeight() - 12, cy + Math.max(26, radius * 0.47));
        // The pack choice follows the first player in this world only; an empty world gets the
        // fallback shapes.
        Player viewer = w.getPlayers().isEmpty() ? null : w.getPlayers().get(0);
        h = new Hole(w, cx, top, cz, cy,
                radius, camAng, camAng, viewer != null && pack.loaded(viewer));
        // 1.2 is where Run.grow settles after the void, so a rebuilt hole matches the one seen at
        // the end of the run.
        h.spawn(1.2);
        holes.put(w.getName(), h);
        // Without the timer an idle hole would never be animated.
        ensureTask();
        return h;
    }

    // ---- debris ----------------------------------------------------------

    private final class Debris {
        /**
         * Position and velocity live in doubles here; the display is teleported to them each
         * frame.
         */
        final BlockDisplay e;
        double x, y, z, vx, vy, vz;
        final float size;
        final Vector3f axis;
        float ang, spin;
        int age;

        /**
         * A random unit axis and a spin of 0.08 to 0.33 radians per tick in either direction.
         */
        Debris(BlockDisplay e, double x, double y, double z, float size) {
            this.e = e; this.x = x; this.y = y; this.z = z; this.size = size;
            axis = new Vector3f(rnd.nextFloat() - .5f, rnd.nextFloat() - .5f, rnd.nextFloat() - .5f).normalize();
            spin = (0.08f + rnd.nextFloat() * 0.25f) * (rnd.nextBoolean() ? 1 : -1);
        }
    }

    // ---- the run ---------------------------------------------------------

    private final class Run {
        /**
         * Assigned when the Run is constructed, before start.
         */
        final int id = BlackHole.this.nextId++;
        /**
         * Kept as an id so p() re-resolves the player every tick.
         */
        final UUID player;
        final String playerName;
        final World world;
        final int radius, minY, maxY;
        /** Hole center (cx, cy, cz) and ground center (gx, gy, gz). */
        final double cx, cy, cz, gx, gy, gz;
        final boolean withPack;
        /**
         * Incremented at the start of tick, so the first tick is 1 and every threshold compares
         * against it.
         */
        int t;
        /**
         * The outer tick cleans the run up as soon as it reads done.
         */
        String state = "forming"; // forming, consuming, collapsing, finishing, done
        /**
         * The three lists are parallel by index: chunks hold a plugin ticket until cleanup,
         * chunkCoords gives the same chunks' coordinates to the scan, and snaps fills in the same
         * order.
         */
        final List<Chunk> chunks = new ArrayList<>();
        final List<int[]> chunkCoords = new ArrayList<>();
        final List<ChunkSnapshot> snaps = new ArrayList<>();
        int snapIdx;
        CompletableFuture<int[][]> scan;
        /**
         * Index is the floored horizontal distance from the ground center; each entry is one
         * packed block position.
         */
        int[][] rings;
        /**
         * ring and idx form a cursor into rings that survives between calls; total counts scanned
         * entries and removed counts blocks actually set to air.
         */
        int ring, idx, total, removed;
        double front;        // consumption front radius in blocks
        Hole hole;
        ItemDisplay cam;     // the invisible camera the player spectates
        final List<Debris> debris = new ArrayList<>();
        final double camAng0, heroAng, camDist, camH;
        /** Chunks kept visible once the player is in the void. */
        final Set<Long> keep;
        /**
         * Time of day at start, the starting point of the slide toward 18000 while forming.
         */
        long startTime;
        /**
         * camWide is updated on each frame before the dive, so the plunge starts where the orbit
         * ended.
         */
        Location camStart, camWide;
        /**
         * Wall time spent inside tick, reported in logs and bhstatus.
         */
        long cpuNs;

        Run(Player p, int radius) {
            player = p.getUniqueId();
            playerName = p.getName();
            world = p.getWorld();
            this.radius = radius;
            minY = world.getMinHeight();
            maxY = world.getMaxHeight();
            Location pl = p.getLocation();
            // Ground center is snapped to the middle of the player's block horizontally; gy keeps
            // the exact feet height.
            gx = pl.getBlockX() + 0.5; gz = pl.getBlockZ() + 0.5; gy = pl.getY();
            // Hole height: gy 64 with radius 64 gives 64 + max(26, 30.08) = 94.08, radius 32 gives
            // 64 + 26 = 90, never above 12 below the max height.
            this.cx = gx; this.cz = gz; this.cy = Math.min(maxY - 12, gy + Math.max(26, radius * 0.47));
            withPack = BlackHole.this.pack.loaded(p);
            // The camera starts behind the player and picks, among eight
            // positions on the rim, the one with the lowest ground above
            // the player's level, slightly preferring the first ones.
            double start = Math.toRadians(pl.getYaw() + 90) + Math.PI;
            double bestScore = Double.MAX_VALUE, best = start;
            double reach = radius * 0.78;
            final double HEADROOM = 4.8;
            for (int i = 0; i < 8; i++) {
                double a = start + i * Math.PI / 4;
                // Columns in unloaded chunks score as level ground; otherwise the score is how far
                // the highest motion-blocking block rises above gy plus 0.6 per step. E.g. a
                // 10-block hill at i = 0 scores 10 and a flat spot at i = 2 scores 1.2, so the
                // flat one wins.
                int bx = (int) Math.floor(gx + Math.cos(a) * reach), bz = (int) Math.floor(gz + Math.sin(a) * reach);
                double under = world.isChunkLoaded(bx >> 4, bz >> 4)
                        ? world.getHighestBlockYAt(bx, bz, HeightMap.MOTION_BLOCKING) : gy;
                double score = Math.max(0, under - gy) + i * 0.6;
                if (score < bestScore) { bestScore = score; best = a; }
            }
            this.camAng0 = best;
            // The orbit moves ORBIT per tick until DIVE, 190 × 0.11 = 20.9 degrees, so heroAng is
            // where the camera's angle stands when the plunge starts.
            this.heroAng = best + BlackHole.ORBIT * DIVE;
            this.camDist = reach;
            // bestScore includes the order penalty; with radius 64, gy 64 and a flat best spot,
            // camH = max(64 + 18 + 7.68, 64 + 8) = 89.68, under the cap of cy + 20 = 114.08.
            double underCam = gy + Math.max(0, bestScore - HEADROOM);
            this.camH = Math.min(this.cy + 20, Math.max(gy + 18 + radius * 0.12, underCam + 8));
            this.keep = keepChunks(this.cx, this.cz, radius, this.heroAng);
        }

        /**
         * Null when offline or in another world, which quietly stops sounds, camera updates and
         * the void sweep aimed at him.
         */
        Player p() { Player pl = Bukkit.getPlayer(player); return pl != null && pl.getWorld() == world ? pl : null; }

        void start() {
            Player p = p();
            // hold the loaded chunks in range (and the kept ones) for the scan
            int r = radius;
            for (int cx = (int) Math.floor(gx - r) >> 4; cx <= (int) Math.floor(gx + r) >> 4; cx++)
                for (int cz = (int) Math.floor(gz - r) >> 4; cz <= (int) Math.floor(gz + r) >> 4; cz++) {
                    if (!world.isChunkLoaded(cx, cz)) continue;
                    // sx, sz is the point of the chunk nearest the ground center, so a chunk is
                    // skipped only when even that point is beyond the radius and the chunk is not
                    // in the keep set.
                    double sx = Math.max(cx * 16, Math.min(gx, cx * 16 + 15)),
                           sz = Math.max(cz * 16, Math.min(gz, cz * 16 + 15));
                    boolean outside = (sx - gx) * (sx - gx) + (sz - gz) * (sz - gz) > (double) r * r;
                    if (outside && !keep.contains(key(cx, cz))) continue;
                    Chunk ch = world.getChunkAt(cx, cz);
                    // The ticket keeps the chunk loaded until cleanup so the scanned blocks can
                    // still be removed.
                    ch.addPluginChunkTicket(plugin);
                    chunks.add(ch);
                    chunkCoords.add(new int[]{cx, cz});
                }
            // Starting at the eye location makes the camera handover begin from the player's own
            // view.
            camStart = p.getEyeLocation();
            cam = camera(camStart.clone());
            p.setGameMode(GameMode.SPECTATOR);
            p.setSpectatorTarget(cam);
            // Any earlier hole for this world, such as one built for after-views, is removed
            // before the run's hole takes its place.
            Hole old = holes.remove(world.getName());
            if (old != null) old.remove();
            this.hole = new Hole(world, cx, cy, cz, gy, radius, camAng0, heroAng, withPack);
            // Starts at g = 0; grow brings it in over the forming ticks.
            this.hole.spawn(0);
            holes.put(world.getName(), this.hole);
            world.setStorm(false);
            world.setThundering(false);
            // 72000 ticks of clear weather.
            world.setClearWeatherDuration(72000);
            // Reduced to the time of day so the slide toward 18000 starts from the current hour.
            startTime = world.getTime() % 24000;
            sound(Sound.BLOCK_END_PORTAL_SPAWN, 1.2f, 0.5f);
            sound(Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.5f, 0.6f);
            sound(Sound.ENTITY_WITHER_SPAWN, 0.8f, 0.5f);
            plugin.getLogger().info("BLACK HOLE " + id + ": " + playerName
                + " in " + world.getName() + " at " + (int) gx + " " + (int) gy + " " + (int) gz
                + ", radius " + radius + ", " + chunks.size()
                + " loaded chunk(s), pack " + (withPack ? "yes" : "no"));
        }

        // ---- per tick ----

        void sound(Sound s, float v, float pitch) {
            // Played at the player's location to him alone, and skipped when p() is null.
            Player p = p(); if (p != null) p.playSound(p.getLocation(), s, SoundCategory.MASTER, v, pitch);
        }

        /** Hole scale: grows in while forming, holds, then swells once
         *  the void is reached and settles. */
        double grow() {
            // E.g. t = 20 gives 1.12 × (1 − 0.125) = 0.98; the min caps the last ticks at 1.08.
            // Then 1.0 until VOID, 1.0 to 1.4 over 8 ticks, and back down to 1.2 over 30, where
            // ease's clamp holds it.
            if (t < FORM) return Math.min(1.08, 1.12 * (1 - Math.pow(1 - t / (double) FORM, 3)));
            if (t < VOID) return 1.0;
            if (t < VOID + 8) {
                return lerp(1.0, 1.4, ease((t - VOID) / 8.0));
            }
            return lerp(1.4, 1.2, ease((t - VOID - 8) / 30.0));
        }

        void tick() {
            long s0 = System.nanoTime();
            t++;
            snapshots();
            // The result is adopted once: a failed scan becomes radius + 1 empty rings, so removal
            // has nothing to do and the cursor soon runs off the end; total sums every ring.
            if (rings == null && scan != null && scan.isDone()) {
                rings = scan.isCompletedExceptionally() ? new int[radius + 1][0] : scan.getNow(new int[0][]);
                for (int[] r : rings) total += r.length;
            }

            if (t <= END) {
                // Ticks up to FORM are forming, up to CONSUME_END consuming, the rest up to END
                // collapsing.
                state = t <= FORM ? "forming" : t <= CONSUME_END ? "consuming" : "collapsing";
                // Over the forming ticks the time of day moves from startTime toward 18000.
                if (t <= FORM) world.setTime((long) lerp(startTime, 18000, ease(t / (double) FORM)));
                frontAndRemove();
                hole.g = grow();
                // Visual updates run on even ticks to match the 2-tick interpolation and teleport
                // durations; the entity pull runs every fourth tick.
                if (t % 2 == 0) { hole.animate(); cameraTick(); debrisTick(); }
                if (t % 4 == 0) pullEntities();
                frontParticles();
                beats();
                if (t == VOID) theVoid();
                if (t == END) finish();
            } else {
                // after the show, keep clearing whatever is left
                state = "finishing";
                // After the show the whole scan is open and the budget is 14 ms, cut to 75%, 50%
                // or 30% once the average tick time passes 25, 35 or 45 ms.
                removeBlocks(Double.MAX_VALUE, budget(14));
                // The run ends when the cursor has passed the last ring, or as soon as the world
                // is empty, leaving any remaining blocks in place.
                if (allRemoved() || world.getPlayers().isEmpty()) {
                    state = "done";
                    plugin.getLogger().info("BLACK HOLE " + id + ": " + removed + " block(s) consumed in "
                            + world.getName() + " (" + (cpuNs / 1_000_000) + " ms of server time)");
                }
            }
            cpuNs += System.nanoTime() - s0;
        }

        /**
         * Captures at most 10 snapshots per tick on the main thread, so 120 chunks take 12 ticks;
         * a chunk unloaded since start gets null and is skipped by the scan. Once all are taken
         * the lists are copied for the worker, and scan being set stops further calls here.
         */
        void snapshots() {
            if (scan != null) return;
            int n = 0;
            while (n < 10 && snapIdx < chunks.size()) {
                Chunk ch = chunks.get(snapIdx);
                snaps.add(ch.isLoaded() ? ch.getChunkSnapshot(false, false, false) : null);
                snapIdx++; n++;
            }
            if (snapIdx >= chunks.size()) {
                List<ChunkSnapshot> s = new ArrayList<>(snaps);
                List<int[]> cc = new ArrayList<>(chunkCoords);
                scan = CompletableFuture.supplyAsync(() -> scanAsync(s, cc));
                snaps.clear();
            }
        }

        /**
         * Off-thread: non-air blocks bucketed by horizontal distance from
         * the center, nearest first. Columns near the center and in kept
         * chunks are cleared to the bottom, the rest down to a bowl under
         * the ground level.
         * Encoding: (dx+128)<<20 | (dz+128)<<12 | (y-minY).
         */
        int[][] scanAsync(List<ChunkSnapshot> snapshots, List<int[]> coords) {
            int r = radius;
            // Rings beyond the radius only hold columns from kept chunks, and anything farther
            // than r + 30 lands in the last ring.
            int maxR = r + 30;
            int[][] buckets = new int[maxR + 1][];
            int[] n = new int[maxR + 1];
            for (int i = 0; i <= maxR; i++) buckets[i] = new int[64];
            int ox = (int) Math.floor(gx), oy = (int) Math.floor(gy), oz = (int) Math.floor(gz);
            int bottom = minY, top = maxY - 1;
            final double SHAFT = 7;   // blocks around the center removed to the bottom
            // For radius 64 the bowl is 34 + 16 = 50 blocks deep.
            final double DEPTH = 34 + r * 0.25; // bowl depth under the ground at the center
            for (int i = 0; i < snapshots.size(); i++) {
                ChunkSnapshot snap = snapshots.get(i);
                if (snap == null) continue;
                int[] co = coords.get(i);
                boolean kept = keep.contains(key(co[0], co[1]));

                int sx = co[0] << 4, sz = co[1] << 4;
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++) {
                        int bx = sx + x - ox, bz = sz + z - oz;
                        if (Math.abs(bx) > 127 || Math.abs(bz) > 127) continue; // outside the encodable range
                        double d = Math.sqrt((double) bx * bx + (double) bz * bz);
                        if (d > r && !kept) continue;
                        int ring = Math.min(maxR, (int) d);
                        // Bowl floor: f = d / r, floor = oy − (DEPTH × (1 − f²) + 6); with r = 64
                        // at d = 32 that is oy − 43.5, at the rim oy − 6, never below minY.
                        double f = Math.min(1, d / r);
                        int floor = kept || d < SHAFT ? bottom
                                : (int) Math.max(minY, oy - (DEPTH * (1 - f * f) + 6));
                        // Each column is scanned top-down, so within a ring its entries are
                        // contiguous and highest first, which removeBlocks relies on to pick one
                        // debris block per column.
                        for (int y = top; y >= floor; y--) {
                            int sec = (y - minY) >> 4;
                            // An empty section jumps y to that section's lowest height; the loop's
                            // decrement then continues in the section below. E.g. minY −64, y =
                            // 100: section 10, y becomes 96, next 95.
                            if (snap.isSectionEmpty(sec)) { y = minY + (sec << 4); continue; }
                            if (!snap.getBlockType(x, y, z).isAir()) {
                                // Buckets start at 64 entries and double when full.
                                if (n[ring] == buckets[ring].length)
                                    buckets[ring] = Arrays.copyOf(buckets[ring], n[ring] * 2);
                                buckets[ring][n[ring]++] = ((bx + 128) << 20) | ((bz + 128) << 12) | (y - minY);
                            }
                        }
                    }
            }
            int[][] out = new int[maxR + 1][];
            // Trims each bucket to its filled length.
            for (int i = 0; i <= maxR; i++) out[i] = Arrays.copyOf(buckets[i], n[i]);
            return out;
        }

        /** Per-tick block-break budget in nanoseconds. */
        double budget(double baseMs) { double m = mspt(); return baseMs * 1_000_000 * (m > 45 ? 0.3 : m > 35 ? 0.5 : m > 25 ? 0.75 : 1); }

        /**
         * Nothing is removed before tick 24.
         */
        void frontAndRemove() {
            if (t < 24) return;
            double f = Math.min(1, (t - 24) / 166.0);
            // The front grows from 3 blocks to the full radius over ticks 24 to 190; e.g. radius
            // 64 at t = 107 gives f = 0.5 and 3 + 61 × 0.42 ≈ 28.6.
            front = 3 + (radius - 3) * Math.pow(f, 1.25);
            // the dive clears the whole scan
            if (t > DIVE) front = Double.MAX_VALUE;
            // Budget 20 ms before the dive and 26 ms after, both scaled down by budget under load.
            removeBlocks(front, budget(t > DIVE ? 26 : 20));
        }

        /**
         * Walks rings from the stored cursor while the ring index is within maxRing, so each call
         * resumes where the last stopped, mid-ring if the time ran out.
         */
        void removeBlocks(double maxRing, double budgetNs) {
            if (rings == null) return;
            long s0 = System.nanoTime();
            int ox = (int) Math.floor(gx), oz = (int) Math.floor(gz);
            int lastColumn = Integer.MIN_VALUE;
            int droppable = 0;
            int debrisBudget = t < DIVE ? 7 : 0; // no debris during the dive
            BlockData air = Material.AIR.createBlockData();
            int n = 0;
            while (ring < rings.length && ring <= maxRing) {
                int[] row = rings[ring];
                while (idx < row.length) {
                    int v = row[idx++];
                    // Decodes the entry back to world coordinates relative to the floored ground
                    // center.
                    int bx = ox + (((v >>> 20) & 0xFF) - 128), bz = oz + (((v >>> 12) & 0xFF) - 128), by = minY + (v & 0xFFF);
                    // Entries in unloaded chunks or already air are passed over without counting
                    // toward the budget check.
                    if (!world.isChunkLoaded(bx >> 4, bz >> 4)) continue;
                    Block b = world.getBlockAt(bx, by, bz);
                    if (b.getType().isAir()) continue; // already gone
                    // v >>> 12 is the packed dx, dz pair, equal for every height of one column.
                    int column = v >>> 12;
                    boolean newColumn = column != lastColumn;
                    lastColumn = column;
                    // at most one debris candidate per column, picked at
                    // random among the columns reached this call
                    if (newColumn && debrisBudget > 0 && debris.size() < MAX_DEBRIS && ring <= radius) {
                        droppable++;
                        if (rnd.nextInt(droppable) < debrisBudget || droppable <= debrisBudget) {
                            spawnDebris(bx, by, bz, b.getBlockData(), rnd.nextInt(9) == 0);
                        }
                    }
                    // With applyPhysics false, neighbouring blocks are not sent a physics update
                    // for the change.
                    b.setBlockData(air, false);
                    removed++;
                    n++;
                    // Time is checked once per 64 removals, so a call may run up to 63 removals
                    // past its budget.
                    if ((n & 63) == 0 && System.nanoTime() - s0 > budgetNs) return;
                }
                ring++;
                idx = 0;
            }
        }

        /**
         * True only after the scan arrived and the cursor passed the last ring.
         */
        boolean allRemoved() { return rings != null && ring >= rings.length; }

        /**
         * Big pieces are 2 to 3.8 blocks, small ones 0.7 to 1.15; the initial transformation
         * centers the cube on the entity.
         */
        void spawnDebris(int bx, int by, int bz, BlockData bd, boolean big) {
            if (debris.size() >= MAX_DEBRIS) return;
            // Air and non-block materials make no debris.
            if (bd.getMaterial().isAir() || !bd.getMaterial().isBlock()) return;
            // a few big chunks among many small ones
            float s = big ? (float) (2.0 + rnd.nextDouble() * 1.8)
                          : (float) (0.7 + rnd.nextDouble() * 0.45);
            Location at = new Location(world, bx + 0.5, by + 0.5, bz + 0.5);
            BlockDisplay e = world.spawn(at, BlockDisplay.class, d -> {
                d.setPersistent(false);
                d.addScoreboardTag(TAG);
                d.setBlock(bd);
                d.setTeleportDuration(2);
                d.setInterpolationDuration(2);
                d.setViewRange(5f);
                d.setTransformation(new Transformation(new Vector3f(-s / 2), new Quaternionf(), new Vector3f(s), new Quaternionf()));
            });
            // starts rising, drifting inward and sideways around the hole
            Debris dr = new Debris(e, bx + 0.5, by + 0.5, bz + 0.5, s);
            // Starts with 0.05 inward and 0.08 sideways along (-dz, dx), a quarter turn of the
            // inward direction, plus 0.18 to 0.4 upward; mag is at least 1 so a block at the
            // center does not divide by zero.
            double dx = cx - dr.x, dz = cz - dr.z, mag = Math.max(1, Math.sqrt(dx * dx + dz * dz));
            dr.vy = 0.18 + rnd.nextDouble() * 0.22;
            dr.vx = dx / mag * 0.05 - dz / mag * 0.08;
            dr.vz = dz / mag * 0.05 + dx / mag * 0.08;
            debris.add(dr);
        }

        void debrisTick() {
            // Pull triples after the dive; vanish follows the hole's scale, 5.5 at g = 1.
            double pull = t > DIVE ? 3.0 : 1.0, vanish = 5.5 * hole.g;
            for (Iterator<Debris> it = debris.iterator(); it.hasNext();) {
                Debris dr = it.next();
                dr.age += 2;
                // two steps per 2-tick frame: pull toward the hole plus a
                // swirl around the disk normal, with drag
                for (int sub = 0; sub < 2; sub++) {
                    double rx = cx - dr.x, ry = cy - dr.y, rz = cz - dr.z;
                    double d = Math.sqrt(rx * rx + ry * ry + rz * rz) + 1e-6;
                    // Acceleration toward the center: d = 10 gives 0.03 + 9 / 130 ≈ 0.099, d = 2
                    // gives about 0.295, never more than 0.9.
                    double accel = Math.min(0.9, (0.03 + 9 / (d * d + 30)) * pull);
                    double ux = rx / d, uy = ry / d, uz = rz / d;
                    // The cross product with the disk normal swirls debris around the disk's axis
                    // at 55% of the inward pull; 1.5% drag per step keeps speeds bounded.
                    Vector3f tan = new Vector3f((float) ux, (float) uy, (float) uz).cross(hole.diskNormal);
                    dr.vx += ux * accel + tan.x * accel * 0.55;
                    dr.vy += uy * accel + tan.y * accel * 0.55;
                    dr.vz += uz * accel + tan.z * accel * 0.55;
                    dr.vx *= 0.985; dr.vy *= 0.985; dr.vz *= 0.985;
                    dr.x += dr.vx; dr.y += dr.vy; dr.z += dr.vz;
                }
                double dx = cx - dr.x, dy = cy - dr.y, dz = cz - dr.z;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A piece goes when it comes within max(1.5, 0.7 × vanish), 3.85 blocks at g = 1,
                // after 140 ticks, or when its entity is gone.
                if (dist < Math.max(1.5, vanish * 0.7) || dr.age > 140 || !dr.e.isValid()) {
                    dr.e.remove();
                    it.remove();
                    continue;
                }
                dr.ang += dr.spin * 2;
                // Pieces shrink inside 11 blocks of the center, to half size at 5.5.
                float s = (float) (dr.size * Math.min(1, dist / 11));
                Quaternionf q = new Quaternionf().rotateAxis(dr.ang, dr.axis);
                dr.e.setInterpolationDelay(0);
                dr.e.setTransformation(box(new Vector3f(), new Vector3f(s), q));
                dr.e.teleport(new Location(world, dr.x, dr.y, dr.z));
            }
        }

        /** Camera path: out from the player's eyes to a slow orbit over
         *  the rim, a plunge into the hole, then out to the after-view
         *  position. */
        void cameraTick() {
            Player p = p();
            if (p == null || cam == null || !cam.isValid()) return;
            // The orbit angle advances ORBIT per tick and freezes at DIVE.
            double phase = camAng0 + BlackHole.ORBIT * Math.min(t, DIVE);
            Location loc;
            if (t < DIVE) {
                // phase 1: glide from the player's eyes to the orbit,
                // turning toward the hole, with a growing shake once
                // the consumption runs
                double ox = gx + Math.cos(phase) * camDist, oz = gz + Math.sin(phase) * camDist;
                double aimY = gy + (cy - gy) * 0.42;
                // Position eases over the first 44 ticks and rotation over the first 16.
                double e = ease(t / 44.0);
                double px = lerp(camStart.getX(), ox, e);
                double py = lerp(camStart.getY(), camH, e);
                double pz = lerp(camStart.getZ(), oz, e);
                Location aim = look(world, px, py, pz, cx, lerp(cy, aimY, e), cz);
                float yaw0 = camStart.getYaw();
                float pitch0 = camStart.getPitch();
                double turn = ease(t / 16.0);
                // The yaw difference is wrapped into −180..180 so the turn takes the short way:
                // from 170 to −170 gives ((−340 % 360) + 540) % 360 − 180 = 20.
                float dyaw = ((aim.getYaw() - yaw0) % 360f + 540f) % 360f - 180f;
                // Shake grows from 0.02 at FORM by 0.05 over 150 ticks, about 0.07 blocks of
                // jitter at DIVE.
                double j = t > FORM ? 0.02 + 0.05 * (t - FORM) / 150.0 : 0;
                loc = new Location(world, px + (rnd.nextDouble() - 0.5) * j,
                        py + (rnd.nextDouble() - 0.5) * j,
                        pz + (rnd.nextDouble() - 0.5) * j,
                        (float) (yaw0 + dyaw * turn),
                        (float) lerp(pitch0, aim.getPitch(), turn));
                camWide = loc;
            } else if (t < VOID) {
                // phase 2: plunge from where phase 1 ended straight at the core
                double f = Math.pow(Math.min(1, (t - DIVE) / 18.0), 2.4);
                double ux = cx - camWide.getX(), uy = cy - camWide.getY(), uz = cz - camWide.getZ();
                double dh = Math.sqrt(ux * ux + uy * uy + uz * uz);
                double fr = f * (1 - 1.6 / dh);
                loc = look(world, camWide.getX() + ux * fr, camWide.getY() + uy * fr, camWide.getZ() + uz * fr, cx, cy, cz);
            } else {
                // the void: back out from the core to the after-view position
                double f = 1 - Math.pow(1 - Math.min(1, (t - VOID) / 40.0), 3);
                Location heroEye = heroAt(world, cx, cy, cz, radius, heroAng, 0);
                double hcx = cx + Math.cos(heroAng) * 1.6, hcz = cz + Math.sin(heroAng) * 1.6;
                loc = look(world, lerp(hcx, heroEye.getX(), f), lerp(cy, heroEye.getY(), f),
                        lerp(hcz, heroEye.getZ(), f), cx, lerp(cy, cy - 0.5, f), cz);
            }
            cam.teleport(loc);
            // Keeps the halo on the far side of the hole from this camera.
            hole.view(loc);
            // re-attach the spectator now and then if it came loose
            if (p.getSpectatorTarget() != cam && t % 10 == 0) p.setSpectatorTarget(cam);
        }

        // ---- void ----

        void theVoid() {
            // Debris is dropped at once, and up to 20 ms of removal goes to the rest; what is left
            // continues in the finishing ticks.
            for (Debris dr : debris) dr.e.remove();
            debris.clear();
            removeBlocks(Double.MAX_VALUE, 20_000_000); // finish the dig
            Player p = p();
            // Run.keep and the hole's keep come from the same center, radius and heroAng, so this
            // sweep matches later after-view sweeps.
            if (p != null) voidOut(p, keep);
            Location center = new Location(world, cx, cy, cz);
            sound(Sound.ENTITY_WARDEN_SONIC_BOOM, 1.5f, 0.5f);
            sound(Sound.BLOCK_END_PORTAL_SPAWN, 1.0f, 0.5f);
            sound(Sound.BLOCK_BEACON_DEACTIVATE, 1.2f, 0.5f);
            // 90 end rod particles pushed outward along the disk plane at 0.8.
            for (int i = 0; i < 90; i++) {
                double a = i * Math.PI * 2 / 90.0;
                Vector3f pt = new Vector3f((float) Math.cos(a), (float) Math.sin(a), 0).rotate(hole.diskTilt);
                world.spawnParticle(Particle.END_ROD, center, 0, pt.x * 0.8, pt.y * 0.8, pt.z * 0.8);
            }
            // every remaining non-player entity in range goes too
            for (Entity e : world.getNearbyEntities(new Location(world, gx, gy, gz), radius + 8, radius, radius + 8)) {
                if (e instanceof Player) continue;
                if (e.getScoreboardTags().contains(TAG)) continue; // our own displays stay
                e.remove();
            }
        }

        // ---- atmosphere ----

        void frontParticles() {
            // Every third tick before the dive, six reverse-portal puffs above the surface on the
            // front circle; unloaded columns and columns dug to the world bottom are skipped.
            if (front <= 2 || t >= DIVE || t % 3 != 0) return;
            for (int i = 0; i < 6; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double fx = gx + Math.cos(a) * front, fz = gz + Math.sin(a) * front;
                int bx = (int) Math.floor(fx), bz = (int) Math.floor(fz);
                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) continue;
                int s = world.getHighestBlockYAt(bx, bz, HeightMap.MOTION_BLOCKING);
                if (s <= minY) continue;
                world.spawnParticle(Particle.REVERSE_PORTAL, fx, s + 1.2, fz, 4, 0.8, 0.3, 0.8, 0.02);
            }
        }

        /** Pulls non-player entities inside the front toward the hole;
         *  those close to it are removed. */
        void pullEntities() {
            // Ends at VOID, when theVoid clears the rest.
            if (front < 2 || t >= VOID) return;
            Location center = new Location(world, cx, cy, cz);
            int n = 0;
            double searchR = Math.min(front, radius);
            // The search box shrinks to the front horizontally, so only entities already inside it
            // are pulled.
            for (Entity e : world.getNearbyEntities(new Location(world, gx, gy, gz), searchR, radius, searchR)) {
                if (e instanceof Player || e.getScoreboardTags().contains(TAG)) continue;
                // Untagged displays are ignored too.
                if (e instanceof Display) continue;
                // At most 150 entities are handled per call.
                if (++n > 150) break;
                Vector v = center.toVector().subtract(e.getLocation().toVector());
                double m = v.length();
                if (m < 5) { e.remove(); continue; }
                if (e instanceof LivingEntity le) le.setAI(false);
                e.setGravity(false);
                // Speed toward the center is min(2.2, 0.5 + 14 / (m + 4)) plus 0.15 upward: m = 10
                // gives 1.5, m = 30 about 0.91; within 5 blocks the entity is removed instead.
                e.setVelocity(v.normalize().multiply(Math.min(2.2, 0.5 + 14 / (m + 4))).add(new Vector(0, 0.15, 0)));
            }
        }

        void beats() {
            // Sound schedule: growl at tick 40, heartbeat every 20 ticks from 20 to 200, rock
            // breaking every 8 ticks from 32 to 184.
            if (t == FORM) sound(Sound.ENTITY_ENDER_DRAGON_GROWL, 0.9f, 0.5f);
            if (t > 10 && t < VOID && t % 20 == 0) {
                sound(Sound.ENTITY_WARDEN_HEARTBEAT, 1.4f, 0.5f);
                sound(Sound.BLOCK_BEACON_AMBIENT, 1.0f, 0.5f);
            }
            if (t > 24 && t <= DIVE && t % 8 == 0) {
                sound(rnd.nextBoolean() ? Sound.BLOCK_DEEPSLATE_BREAK : Sound.BLOCK_GRAVEL_BREAK, 1f, 0.5f);
                sound(Sound.ENTITY_GENERIC_EXPLODE, 0.3f, 0.5f + rnd.nextFloat() * 0.2f);
            }
            if (t > FORM && t <= DIVE && t % 45 == 0) { // lightning strikes ahead of the front
                // Strikes land 10 blocks beyond the front at ticks 45, 90, 135 and 180, only in
                // loaded chunks, as effect-only lightning.
                double ang = rnd.nextDouble() * Math.PI * 2, d = front + 10;
                int bx = (int) (gx + Math.cos(ang) * d), bz = (int) (gz + Math.sin(ang) * d);
                if (world.isChunkLoaded(bx >> 4, bz >> 4)) world.strikeLightningEffect(new Location(world, bx, world.getHighestBlockYAt(bx, bz) + 1, bz));
            }
            if (t == DIVE) { sound(Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.4f, 0.5f); sound(Sound.BLOCK_PORTAL_TRIGGER, 0.9f, 0.5f); }
        }

        // ---- end of the show, and after ----

        void finish() {
            // The camera is taken out of the run before lockAfter so cleanup cannot remove it; the
            // after-view then owns it, or it is removed when the player is gone.
            Player p = p();
            // hand the camera over to the after-view
            ItemDisplay c = cam; cam = null;
            if (p != null) lockAfter(p, c);
            else if (c != null) c.remove();
            // everyone else online in the consumed group is locked onto the hole too
            for (Player o : Bukkit.getOnlinePlayers())
                if (o != p && consumed(o.getWorld())) lockAfter(o);
            plugin.getLogger().info("BLACK HOLE " + id + ": world " + groupOf(world.getName())
                + " CONSUMED (" + removed + " of " + total + " block(s) gone, the rest follows)");
        }

        void cleanup() {
            for (Debris dr : debris) dr.e.remove();
            debris.clear();
            if (cam != null) cam.remove();
            cam = null;
            // Releasing the tickets lets the chunks unload again; the hole is not removed here,
            // the outer tick drops it once nothing uses it.
            for (Chunk ch : chunks) ch.removePluginChunkTicket(plugin);
            chunks.clear();
            chunkCoords.clear();
            snaps.clear();
            // Nulling rings makes removeBlocks return at once.
            rings = null;
        }
    }

    // ---- after the show --------------------------------------------------

    /** One player's view of a consumed world's hole. */
    private final class After {
        final UUID player;
        final World world;
        final Hole hole;
        /**
         * Advanced by 2 per tick call and fed to heroAt as the sway phase.
         */
        int phase;
        ItemDisplay cam;
        After(Player p, Hole hole, ItemDisplay cam) {
            this.player = p.getUniqueId();
            this.world = p.getWorld();
            this.hole = hole;
            this.cam = cam;
        }
        Location at() { return heroAt(world, hole.cx, hole.cy, hole.cz, hole.radius, hole.heroAng, phase); }
        /**
         * Recreates the camera if it was removed, and forces spectator mode and the camera target
         * on every call, which is what holds the player in place.
         */
        void tick(Player p) {
            phase += 2;
            Location loc = at();
            if (cam != null && cam.isValid()) cam.teleport(loc);
            else cam = camera(loc);
            hole.view(loc);
            if (p.getGameMode() != GameMode.SPECTATOR) p.setGameMode(GameMode.SPECTATOR);
            if (p.getSpectatorTarget() != cam) p.setSpectatorTarget(cam);
        }
        void remove() { if (cam != null) cam.remove(); cam = null; }
    }

    /** Lock a player onto the hole of his consumed world. */
    private void lockAfter(Player p) { lockAfter(p, null); }

    /** Lock a player onto the hole; a given camera (from the run) is
     *  reused. */
    private void lockAfter(Player p, ItemDisplay c) {
        // An existing after-view is replaced and its camera removed.
        After a = after.remove(p.getUniqueId());
        if (a != null) a.remove();
        // During the run in this world the run's own hole is shared; otherwise holeFor reuses or
        // builds one.
        Hole h = run != null && run.world == p.getWorld() && run.hole != null
                ? run.hole : holeFor(p.getWorld());
        p.setGameMode(GameMode.SPECTATOR);
        a = new After(p, h, c);
        after.put(p.getUniqueId(), a);
        // place the camera first, then forget the chunks around it;
        // a player already in the void is not swept again
        if (c == null) { a.tick(p); voidOut(p, h.keep); }
        else if (!voidView.containsKey(p.getUniqueId())) voidOut(p, h.keep);
        // A second sweep 20 ticks later repeats the forget around the player's position at that
        // time.
        if (c == null) Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && consumed(p.getWorld())) voidOut(p, h.keep);
        }, 20);
        ensureTask();
    }

    /**
     * Game mode and the void state are left to the caller.
     */
    private void unlockAfter(Player p) {
        After a = after.remove(p.getUniqueId());
        if (a != null) a.remove();
        if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
    }

    // ---- the ticker ------------------------------------------------------

    private void ensureTask() {
        // Runs every tick starting on the next one.
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1, 1);
    }

    private void tick() {
        if (run != null) {
            // An exception ends the run instead of the timer, so after-views and holes keep
            // updating.
            try { run.tick(); }
            catch (Throwable ex) {
                plugin.getLogger().warning("BLACK HOLE " + run.id + " stopped by an error: " + ex);
                ex.printStackTrace();
                run.state = "done";
            }
            // Cleanup happens the same tick the run reports done, and the run then stays readable
            // through last.
            if ("done".equals(run.state)) { run.cleanup(); last = run; run = null; }
        }
        // after-views and idle holes update every other tick
        boolean evenTick = Bukkit.getCurrentTick() % 2 == 0;
        long nowMs = System.currentTimeMillis();
        // holes still in use: the run's and every looker's; the rest are removed
        Set<Hole> alive = new HashSet<>();
        // The run's hole counts as in use only up to END; after that it survives only while some
        // after-view refers to it.
        if (run != null && run.t <= END) alive.add(run.hole);
        for (Iterator<Map.Entry<UUID, After>> it = after.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, After> en = it.next();
            Player p = Bukkit.getPlayer(en.getKey());
            After a = en.getValue();
            // An after-view ends when its player is offline, changed world or his group was
            // cleared.
            if (p == null || p.getWorld() != a.world || !consumed(p.getWorld())) {
                a.remove(); it.remove();
                continue;
            }
            alive.add(a.hole);
            if (!evenTick) continue;
            Long until = released.get(p.getUniqueId());
            // Released players keep their after-view and hole but are not moved until the release
            // expires.
            if (until == null || until <= nowMs) a.tick(p);
        }
        for (Iterator<Map.Entry<String, Hole>> it = holes.entrySet().iterator(); it.hasNext();) {
            Hole h = it.next().getValue();
            if (!alive.contains(h)) { h.remove(); it.remove(); continue; }
            // Holes are animated here unless the run is still animating its own one.
            if (evenTick && (run == null || run.hole != h || run.t > END)) {
                h.animate();
                // age grows by 2 per call, so the beacon hum plays every 120 ticks to everyone in
                // that world.
                if (h.age % 120 == 0)
                    for (Player p : h.world.getPlayers())
                        p.playSound(p.getLocation(), Sound.BLOCK_BEACON_AMBIENT, SoundCategory.MASTER, 0.35f, 0.5f);
            }
        }
        // The timer stops once nothing is left; ensureTask restarts it.
        if (run == null && after.isEmpty() && holes.isEmpty() && task != null) {
            task.cancel(); task = null;
        }
    }

    // ---- support events ---------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Any void state kept for this player id is cleared, and 10 ticks later a player in a
        // consumed world is locked again.
        voidEnd(p);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && consumed(p.getWorld())) lockAfter(p);
        }, 10);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The release window and the consumed store survive a quit.
        After a = after.remove(e.getPlayer().getUniqueId());
        if (a != null) a.remove();
        voidEnd(e.getPlayer());
    }

    @EventHandler
    public void onUnload(WorldUnloadEvent e) {
        // Ends a run in the unloading world without its end-of-show handover.
        if (run != null && run.world == e.getWorld()) { run.cleanup(); run = null; }
        if (last != null && last.world == e.getWorld()) last = null;
        Hole h = holes.remove(e.getWorld().getName());
        if (h != null) h.remove();
    }

    /** Leaving a consumed world frees the player (back to survival
     *  unless he runs the black hole); entering one locks him. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        // Only leaving a consumed group for an unconsumed world frees the player; five ticks later
        // a player still spectating outside a consumed world is set to survival, unless he is the
        // one whose run is active.
        if (consumed(e.getFrom()) && !consumed(p.getWorld())) {
            unlockAfter(p);
            voidEnd(p);
            released.remove(p.getUniqueId());
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline() || consumed(p.getWorld()) || p.getGameMode() != GameMode.SPECTATOR) return;
                if (run == null || !run.player.equals(p.getUniqueId()))
                    p.setGameMode(GameMode.SURVIVAL);
            }, 5);
        } else if (consumed(p.getWorld())) {
            // Moving into a consumed world, or between worlds of consumed groups, resets the void
            // and relocks after 5 ticks.
            voidEnd(p);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && consumed(p.getWorld())) lockAfter(p);
            }, 5);
        }
    }

    /** Players in a consumed world cannot stop spectating our camera
     *  unless released. */
    @EventHandler
    public void onStopSpectating(PlayerStopSpectatingEntityEvent e) {
        // Only tagged cameras are guarded, a live release lets the player leave, and outside
        // consumed worlds nothing is cancelled.
        if (!e.getSpectatorTarget().getScoreboardTags().contains(TAG)) return;
        Long until = released.get(e.getPlayer().getUniqueId());
        if (until != null && until > System.currentTimeMillis()) return; // released on purpose
        if (consumed(e.getPlayer().getWorld())) e.setCancelled(true);
    }

    // ---- commands ----------------------------------------------------------

    public boolean command(CommandSender s, String[] a, Map<String, String> o) {
        // a[0] is the subcommand and o holds key=value options.
        switch (a[0]) {
        case "blackhole": {
            if (a.length < 2) { s.sendMessage("ERR usage: ttblocks blackhole <player> [radius=64]"); return true; }
            Player p = Bukkit.getPlayerExact(a[1]);
            if (p == null) { s.sendMessage("ERR no player " + a[1]); return true; }
            // One run at a time, and a consumed group cannot be consumed again.
            if (run != null) { s.sendMessage("BLACKHOLE busy id=" + run.id + " state=" + run.state); return true; }
            if (consumed(p.getWorld())) { s.sendMessage("BLACKHOLE consumed world=" + p.getWorld().getName()); return true; }
            if (p.isDead()) { s.sendMessage("ERR dead"); return true; }
            int radius = 64;
            // Radius is clamped to 32..96, so radius=200 gives 96; a non-number keeps 64.
            try { radius = Math.max(32, Math.min(96, Integer.parseInt(o.getOrDefault("radius", "64")))); }
            catch (NumberFormatException ignored) {}
            replacer.cancelAll();
            run = new Run(p, radius);
            // Stored before start so the group counts as consumed from the first tick, and saved
            // at once; e.g. "world 100.50 94.08 -20.50 64.00 64 3.5000".
            consumed.put(groupOf(p.getWorld().getName()), String.format(Locale.ROOT,
                "%s %.2f %.2f %.2f %.2f %d %.4f",
                run.world.getName(), run.cx, run.cy, run.cz, run.gy, radius, run.heroAng));
            save();
            run.start();
            ensureTask();
            s.sendMessage("BLACKHOLE started id=" + run.id + " world=" + run.world.getName()
                + " radius=" + radius + " x=" + (int) run.gx + " y=" + (int) run.gy + " z=" + (int) run.gz
                + " chunks=" + run.chunks.size()
                + " pack=" + (run.withPack ? 1 : 0));
            return true;
        }
        case "bhstatus": {
            // Reports the active run, else the last finished one; the camera distance uses the
            // player's after-view camera, else the run camera, and is -1 when either is missing or
            // in another world.
            Run r = run != null ? run : last;
            Player who = a.length > 1 ? Bukkit.getPlayerExact(a[1]) : null;
            Hole h = who != null ? holes.get(who.getWorld().getName()) : null;
            // distance from the looker's camera to the hole, -1 if unknown
            After af = who != null ? after.get(who.getUniqueId()) : null;
            Location cl = af != null && af.cam != null ? af.cam.getLocation() : (r != null && r.cam != null ? r.cam.getLocation() : null);
            double dist = h != null && cl != null && cl.getWorld() == h.world
                    ? cl.toVector().distance(new Vector(h.cx, h.cy, h.cz)) : -1;
            Set<Long> vw = who != null ? voidView.get(who.getUniqueId()) : null;
            s.sendMessage("BHSTATUS id=" + (r == null ? 0 : r.id) + " state=" + (r == null ? "idle" : r.state)
                + " t=" + (r == null ? 0 : r.t) + " removed=" + (r == null ? 0 : r.removed)
                + " total=" + (r == null ? 0 : r.total)
                + " debris=" + (r == null ? 0 : r.debris.size())
                + " world=" + (r == null ? "-" : r.world.getName()) + " ms=" + (r == null ? 0 : r.cpuNs / 1_000_000)
                + " mspt=" + String.format(Locale.ROOT, "%.1f", mspt())
                + " consumed=" + (who != null && consumed(who.getWorld()) ? 1 : 0)
                + " groups=" + (consumed.isEmpty() ? "-" : String.join(",", consumed.keySet()))
                + " void=" + (vw != null ? 1 : 0)
                + " forgot=" + (who == null ? 0 : forgotten.getOrDefault(who.getUniqueId(), 0))
                + " keep=" + (vw == null ? 0 : vw.size())
                + " cam=" + String.format(Locale.ROOT, "%.1f", dist));
            return true;
        }
        case "bhrelease": case "bhlock": {
            Player p = a.length > 1 ? Bukkit.getPlayerExact(a[1]) : null;
            if (p == null) { s.sendMessage("ERR no player"); return true; }
            if (a[0].equals("bhrelease")) {
                // The 30-second window lets onStopSpectating allow leaving and makes tick skip
                // this after-view; its camera is removed but the entry stays, so when the window
                // ends the next update spawns a new camera and targets it again.
                released.put(p.getUniqueId(), System.currentTimeMillis() + 30_000);
                After ex = after.get(p.getUniqueId());
                if (ex != null) ex.remove();
                if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
                s.sendMessage("BHRELEASE ok"); return true;
            }
            // bhlock ends any release and relocks at once if the world is consumed.
            released.remove(p.getUniqueId());
            if (consumed(p.getWorld())) lockAfter(p);
            s.sendMessage("BHLOCK ok"); return true;
        }
        case "bhcheck": {
            // whether the chunk of a block position is hidden from a player
            Player p = a.length > 3 ? Bukkit.getPlayerExact(a[1]) : null;
            if (p == null) { s.sendMessage("ERR usage: ttblocks bhcheck <player> <x> <z>"); return true; }
            Set<Long> vw = voidView.get(p.getUniqueId());
            int bcx, bcz;
            // Shifting by 4 floors, so block -1 lies in chunk -1.
            try { bcx = Integer.parseInt(a[2]) >> 4; bcz = Integer.parseInt(a[3]) >> 4; }
            catch (NumberFormatException e) { s.sendMessage("ERR usage: ttblocks bhcheck <player> <x> <z>"); return true; }
            // Hidden only when the player is in the void and the chunk is outside his keep set.
            s.sendMessage("BHCHECK hidden=" + (vw != null && !vw.contains(key(bcx, bcz)) ? 1 : 0));
            return true;
        }
        case "bhclear": {
            String which = a.length > 1 ? a[1] : "";
            int n = 0;
            for (Iterator<String> it = consumed.keySet().iterator(); it.hasNext();) {
                String g = it.next();
                // "all" clears every group; any other argument is mapped to its group first, so
                // naming a nether world clears its overworld group.
                if (which.equals("all") || g.equals(groupOf(which))) { it.remove(); n++; }
            }
            save();
            // free players whose world is no longer consumed
            for (Player p : Bukkit.getOnlinePlayers())
                if (!consumed(p.getWorld()) && after.containsKey(p.getUniqueId())) {
                    unlockAfter(p);
                    voidEnd(p);
                    p.setGameMode(GameMode.SURVIVAL);
                }
            s.sendMessage("BHCLEAR n=" + n); return true;
        }
        // Unknown subcommands return false for the caller to handle.
        default: return false;
        }
    }
}
