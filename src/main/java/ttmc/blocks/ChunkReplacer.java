/*
 * Replaces the blocks of a square area around a named player with one checked material, spread
 * over server ticks under a time budget. A command builds a Job, and submit decides whether it
 * starts, waits or supersedes the running job. start then has scan turn chunk snapshots into
 * packed positions, and step writes a share of them each tick. Gift (premium) jobs record
 * per-column top heights as locks in a text file, which later chat jobs skip and later gifts
 * refill. Chat scans that reach deeper than NEAR leave the lower part as owed work, which a slower
 * timer hands out in LAZY_STEP slices while a player stands near.
 */
package ttmc.blocks;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.block.data.type.TurtleEgg;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

import ttmc.nuke.NukeTools;

/**
 * Replace Chunk ({@code ttblocks replace/rstatus/rjob/rcancel/rcheck/rmaterials/rlocks}). Like
 * ChunkDeleter, but every material is checked before it is written: a material that is not allowed
 * is never placed. Block entities are refused, so a chest can never be replaced with an empty chest.
 */
public final class ChunkReplacer {

    // === The admission sets ===================================================================

    /** Materials only a gift (premium) job may place. */
    public static final Set<Material> PREMIUM = EnumSet.noneOf(Material.class);
    /**
     * Non-solid materials that check() still allows, because they stand without support.
     */
    private static final Set<Material> FREESTANDING = EnumSet.noneOf(Material.class);
    /**
     * Materials check() refuses as "unsafe", whatever their solidity.
     */
    private static final Set<Material> REFUSED = EnumSet.noneOf(Material.class);
    /**
     * Left untouched in End worlds, through kept().
     */
    private static final Set<Material> END_KEEP = EnumSet.noneOf(Material.class);

    static { for (String n : new String[] { "AIR", "CAVE_AIR", "VOID_AIR", "LAVA", "COBWEB", "LAVA_CAULDRON" }) add(PREMIUM, n);
        // Not solid, but placeable without support.
        for (String n : new String[] { "TURTLE_EGG", "POWDER_SNOW", "WATER", "LAVA", "COBWEB" }) add(FREESTANDING, n);
        // End keeps: torches and the dragon egg stay where they are.
        for (String n : new String[] { "TORCH", "WALL_TORCH", "DRAGON_EGG" }) add(END_KEEP, n);
        // Names go through add(), so a name the running server does not know is skipped instead of
        // failing the class load.
        for (String n : new String[] { "CACTUS", "POINTED_DRIPSTONE", "SEA_PICKLE", "COCOA", "BELL", "FLOWER_POT",
            "AMETHYST_CLUSTER", "FIRE", "SOUL_FIRE", "FROSTED_ICE", "BUBBLE_COLUMN", "PISTON", "STICKY_PISTON",
            "PISTON_HEAD", "OBSERVER", "SNIFFER_EGG", "FROGSPAWN", "SCAFFOLDING", "BAMBOO", "BAMBOO_SAPLING",
            "SUGAR_CANE", "KELP", "KELP_PLANT", "SEAGRASS", "TALL_SEAGRASS", "TRIPWIRE", "REDSTONE_WIRE",
            "CHORUS_PLANT", "CHORUS_FLOWER", "BIG_DRIPLEAF", "BIG_DRIPLEAF_STEM", "SMALL_DRIPLEAF", "DRAGON_EGG",
            "END_ROD", "LIGHTNING_ROD", "HEAVY_CORE", "BUDDING_AMETHYST" }) add(REFUSED, n); }

    private static void add(Set<Material> s, String n) { Material m = Material.matchMaterial(n); if (m != null) s.add(m); }

    /** Verdicts of check(), per material. */
    private final Map<Material, String> allowedCache = new EnumMap<>(Material.class);

    private final JavaPlugin plugin;
    private LuckyBlocks lucky;
    /**
     * Until setConsumed supplies a test, no world counts as consumed; a consumed world refuses the
     * replace command and cancels jobs in start.
     */
    private Predicate<World> consumed = w -> false;

    public void setLucky(LuckyBlocks lucky) { this.lucky = lucky; }
    public void setConsumed(Predicate<World> consumed) { this.consumed = consumed; }

    // === Jobs, one at a time ==================================================================

    private static final class Job {
        /**
         * The player's name, world and position are captured at submission; start looks the player
         * up again by this name.
         */
        final int id; final String player;
        final World world; final double px, py, pz;
        final Material mat; final BlockData data;
        /**
         * premium marks a gift job; fx turns on the border particles and the sound in start.
         */
        final boolean premium, fx;
        /**
         * size is the square side in blocks; depth 0 means down to the world's minimum height;
         * above is how far the top reaches over the feet.
         */
        final int size, depth, above;
        boolean grid, lazy; Integer fixedX0, fixedZ0, fixedTop, fixedBottom; // set for lazy slices
        /**
         * Per-step write budget in nanoseconds, converted from the millisecond option.
         */
        final double budgetNs;
        // filled by scan
        int baseX, baseZ, minY, top, bottom;
        int[] pos = new int[0]; // (y - minY) << 12 | z << 6 | x
        List<Chunk> chunks = new ArrayList<>();
        /**
         * done indexes the next entry of pos to write; lockedSkips counts chat positions dropped
         * in locked columns; refilled counts air positions a gift fills.
         */
        int done, lockedSkips, refilled;
        int[] tops; // highest written y per (z,x), feeds the lock record
        /**
         * ms stays -1 until the job stops or finishes, which lets rjob tell elapsed time from
         * final time.
         */
        long started, ms = -1; String state = "pending";
        Job(int id, Player p, Material mat, BlockData data, boolean premium, boolean fx,
            int size, int depth, int above, double budgetMs) {
            this.id = id; this.player = p.getName(); this.world = p.getWorld();
            Location l = p.getLocation(); this.px = l.getX(); this.py = l.getY(); this.pz = l.getZ();
            this.mat = mat; this.data = data; this.premium = premium; this.fx = fx;
            this.size = size; this.depth = depth; this.above = above; this.budgetNs = budgetMs * 1e6;
        }
    }

    /**
     * History by id for rjob and rstatus, in submission order, trimmed by submit.
     */
    private final Map<Integer, Job> jobs = new LinkedHashMap<>();
    /**
     * Gifts waiting while another gift runs; chatPending holds at most one waiting chat job, and
     * running is the only job step writes.
     */
    private final ArrayDeque<Job> premiumQueue = new ArrayDeque<>();
    private Job chatPending, running;
    private int nextId = 1;
    private BukkitTask task;
    /**
     * Shared buffer for scan's packed positions; it doubles when full and keeps its largest size.
     */
    private int[] scratch = new int[1 << 14];
    /**
     * Per world name, one array per gift: x0, z0, size, then size*size column tops in z-major
     * order, with NO_TOP where no height is known.
     */
    private final Map<String, List<int[]>> locks = new HashMap<>();
    /**
     * Makes loadLocks read the file at most once; after that the map in memory is authoritative
     * and saveLocks writes it out.
     */
    private boolean locksLoaded;
    private File lockFile() { return new File(plugin.getDataFolder(), "replace_locks.txt"); }

    /**
     * Each line reads "world x0 z0 size [h,h,...]". Missing heights and heights given as n stay
     * NO_TOP, and heights beyond size*size are ignored. A line with fewer than four fields is
     * skipped; a number that fails to parse ends the read with a warning and keeps the lines read
     * so far.
     */
    private void loadLocks() {
        if (locksLoaded) return;
        locksLoaded = true;
        try {
            if (!lockFile().isFile()) return;
            for (String line : Files.readAllLines(lockFile().toPath())) {
                String[] t = line.trim().split(" ");
                if (t.length < 4) continue;
                int size = Integer.parseInt(t[3]);
                int[] gift = new int[3 + size * size];
                gift[0] = Integer.parseInt(t[1]); gift[1] = Integer.parseInt(t[2]); gift[2] = size;
                Arrays.fill(gift, 3, gift.length, NO_TOP);
                if (t.length >= 5) {
                    String[] heights = t[4].split(",");
                    for (int i = 0; i < heights.length && i < size * size; i++)
                        if (!heights[i].equals("n")) gift[3 + i] = Integer.parseInt(heights[i]);
                }
                locks.computeIfAbsent(t[0], k -> new ArrayList<>()).add(gift);
            }
        } catch (Exception e) { plugin.getLogger().warning("replace_locks.txt unreadable: " + e); }
    }
    /**
     * Rewrites the whole file from memory in the format loadLocks reads; lock lists of worlds not
     * loaded at save time are left out of the file.
     */
    private void saveLocks() {
        StringBuilder sb = new StringBuilder();
        for (var e : locks.entrySet()) {
            if (Bukkit.getWorld(e.getKey()) == null) continue;
            for (int[] g : e.getValue()) {
                sb.append(e.getKey()).append(' ').append(g[0]).append(' ').append(g[1]).append(' ').append(g[2]);
                if (g.length > 3) {
                    sb.append(' ');
                    for (int i = 3; i < g.length; i++) { if (i > 3) sb.append(','); if (g[i] == NO_TOP) sb.append('n'); else sb.append(g[i]); }
                }
                sb.append('\n');
            }
        }
        try { plugin.getDataFolder().mkdirs(); Files.writeString(lockFile().toPath(), sb.toString()); }
        catch (Exception e) { plugin.getLogger().warning("replace_locks.txt not saved: " + e); }
    }
    /**
     * Marks a column with no recorded top; as Integer.MIN_VALUE it loses every Math.max.
     */
    static final int NO_TOP = Integer.MIN_VALUE;
    /**
     * Highest recorded top among all gifts that cover (x, z), or NO_TOP. Example: for a gift at
     * 0,0 of size 16, column x 5, z 2 is read at index 3 + 2*16 + 5 = 40.
     */
    static int paidTop(List<int[]> gifts, int x, int z) {
        int top = NO_TOP;
        for (int[] g : gifts)
            if (x >= g[0] && x < g[0] + g[2] && z >= g[1] && z < g[1] + g[2] && g.length > 3)
                top = Math.max(top, g[3 + (z - g[1]) * g[2] + (x - g[0])]);
        return top;
    }
    /**
     * Reads only the first three ints of each array, so replacedArea can pass its recent list of
     * [x0, z0, size] triples here as well.
     */
    private static boolean locked(List<int[]> gifts, int x, int z) {
        for (int[] g : gifts) if (x >= g[0] && x < g[0] + g[2] && z >= g[1] && z < g[1] + g[2]) return true;
        return false;
    }

    /**
     * Name patterns that check() refuses as "fall_through", tested before the fragile fragments
     * and the block data.
     */
    static boolean fallThrough(String n) {
        return n.endsWith("_FENCE") || n.endsWith("_FENCE_GATE") || n.endsWith("_PANE") || n.equals("GLASS_PANE") || n.endsWith("CHAIN")
            || n.endsWith("_BARS") || n.endsWith("_ROD") || n.equals("MAGMA_BLOCK") || n.equals("POWDER_SNOW") || n.equals("TNT")
            || n.equals("HONEY_BLOCK") || n.equals("SCAFFOLDING") || n.equals("SCULK_VEIN") || n.equals("GLOW_LICHEN")
            || n.equals("RESIN_CLUMP");
    }

    public ChunkReplacer(JavaPlugin plugin) {
        this.plugin = plugin;
        // A nuke detonation in a world stops a running chat job there and drops a pending chat job
        // in it; a running gift and queued gifts go on.
        NukeTools.onDetonate(w -> {
            if (running != null && !running.premium && running.world == w) stop(running, "superseded");
            if (chatPending != null && chatPending.world == w) {
                chatPending.state = "superseded"; chatPending = null; }
        });
    }

    // === Owed work: chat areas below NEAR, filled top down in slices while a player is near ===
    static final class Owed {
        /**
         * top and bottom bound the y range still owed, both inclusive; lazyTick lowers top by one
         * slice each time it hands one out.
         */
        World world; int x0, z0, size, top, bottom; Material mat; BlockData data;
    }
    /**
     * Keyed by "world:x0:z0:size", so a new deep chat scan of the same area replaces the earlier
     * owed range.
     */
    private final Map<String, Owed> owed = new LinkedHashMap<>();
    private BukkitTask lazyTask;
    private final Map<String, List<int[]>> recent = new HashMap<>(); // recently replaced areas, not persisted
    /**
     * Written instead of the target into positions inside a player's body.
     */
    private static final BlockData AIR = Bukkit.createBlockData(Material.AIR);
    /**
     * NEAR is how far below the feet a chat scan writes at once; LAZY_STEP is the height of each
     * owed slice.
     */
    static final int NEAR = 24, LAZY_STEP = 24;
    /**
     * Once started, the lazy timer fires every 10 ticks; nothing here cancels it.
     */
    private void ensureLazy() { if (lazyTask == null) lazyTask = Bukkit.getScheduler().runTaskTimer(plugin, this::lazyTick, 10, 10); }

    /** Blocks a replacement never touches: ChunkDeleter's protected set, plus END_KEEP in the End. */
    static boolean kept(Material m, boolean theEnd) {
        // Bedrock is decided before the PROTECTED lookup, so its verdict depends only on the
        // world.
        if (m == Material.BEDROCK) return theEnd; // bedrock is kept only in the End
        return ChunkDeleter.PROTECTED.contains(m) || (theEnd && END_KEEP.contains(m));
    }

    /** Cancels running, pending, queued and owed work; returns how many. */
    public int cancelAll() {
        // Counts owed entries before stop, because stop can add a lazy slice back.
        int n = owed.size();
        if (running != null) { stop(running, "cancelled"); n++; }
        owed.clear(); // after stop, which owes a running lazy slice again
        if (chatPending != null) { chatPending.state = "cancelled"; chatPending = null; n++; }
        // Queued gifts are only marked here; the queue is cleared afterwards.
        for (Job j : premiumQueue) { j.state = "cancelled"; n++; }
        premiumQueue.clear();
        return n;
    }

    // === Admission ============================================================================
    /** Material only facts (no item, no context): "" when allowed, else reason tag. */
    public String allowed(Material m) { return m == null ? check(null) : allowedCache.computeIfAbsent(m, this::check); }
    /**
     * Tests run in order and the first match wins. PREMIUM materials pass before any other test,
     * so air, lava and cobweb are allowed here, and the replace command enforces premium_only on
     * its own.
     */
    private String check(Material m) {
        if (m == null || !m.isBlock() || m.isLegacy()) return "not_a_block";
        if (PREMIUM.contains(m)) return "";
        if (ChunkDeleter.PROTECTED.contains(m)) return "protected";
        if (REFUSED.contains(m)) return "unsafe";
        String name = m.name();
        if (fallThrough(name)) return "fall_through";
        // Name fragments of blocks that need support or attach to another block.
        for (String f : FRAGILE_PARTS) if (name.contains(f)) return "needs_support";
        final BlockData bd;
        // Creating block data can throw for some materials; that counts as a refusal.
        try { bd = m.createBlockData(); } catch (Throwable t) { return "no_block_data"; }
        if (bd instanceof Bisected && !(bd instanceof Stairs) && !(bd instanceof TrapDoor))
            return "two_blocks_tall"; // only one half would be placed
        // A material whose default state is a TileState has a block entity and is refused; if
        // creating the state throws, this test is passed over.
        try { if (bd.createBlockState() instanceof TileState) return "block_entity"; } catch (Throwable ignored) {}
        // Anything left that is not solid must be in FREESTANDING to pass.
        if (!m.isSolid() && !FREESTANDING.contains(m)) return "needs_support";
        return "";
    }
    /** Block data to place: leaves are persistent, turtle eggs are the full set. */
    private static BlockData dataFor(Material m) {
        BlockData d = m.createBlockData();
        if (d instanceof Leaves l) l.setPersistent(true);
        if (d instanceof TurtleEgg te) te.setEggs(te.getMaximumEggs());
        return d;
    }
    /**
     * Substrings matched anywhere in the material name, so every name containing _SIGN or _BED,
     * for example, is refused.
     */
    private static final String[] FRAGILE_PARTS = { "LANTERN", "CANDLE", "AMETHYST_BUD", "PRESSURE_PLATE", "POTTED_", "DRIPLEAF",
        "CHORUS_", "CORAL_FAN", "CORAL_WALL_FAN", "_SIGN", "_BANNER", "_HEAD", "_SKULL", "_BED", "_DOOR", "_BUTTON",
        "CAMPFIRE", "COPPER_BULB", "SHELF" };

    // === Jobs =================================================================================
    private void submit(Job j) {
        jobs.put(j.id, j);
        // Trims the history to 40 from the oldest end. Trimming halts at the first job still
        // running, pending or queued, so the map can grow past 40 while such a job is the oldest.
        while (jobs.size() > 40) {
            Integer k = jobs.keySet().iterator().next(); Job c = jobs.get(k);
            if (c == running || c == chatPending || premiumQueue.contains(c)) break; jobs.remove(k); }
        // With nothing running, the job starts at once.
        if (running == null) { start(j); return; }
        // A chat job supersedes a running chat job, or else waits behind a running gift as the
        // single chatPending, pushing out the one before. A gift supersedes a running chat job,
        // else joins a queue of at most six; a seventh is cancelled.
        if (!j.premium) {
            if (!running.premium) { stop(running, "superseded"); start(j); return; }
            if (chatPending != null) chatPending.state = "superseded";
            chatPending = j; // only one chat job waits
        } else if (!running.premium) { stop(running, "superseded"); start(j); } // gift jumps first
        else if (premiumQueue.size() < 6) premiumQueue.add(j);
        else j.state = "cancelled";
    }

    /**
     * Releases the job's chunk tickets and records its final time. A lazy slice cut short is owed
     * again from its fixed top. If an owed entry already exists for that key, the slice merges
     * into it only when the material matches, raising its top.
     */
    private void stop(Job j, String as) {
        if (j.lazy && j.fixedTop != null) { // the unfinished slice is owed again
            String k = j.world.getName() + ":" + j.baseX + ":" + j.baseZ + ":" + j.size;
            Owed o = owed.get(k);
            if (o == null) { o = new Owed(); o.world = j.world; o.x0 = j.baseX; o.z0 = j.baseZ; o.size = j.size;
                o.mat = j.mat; o.data = j.data; o.top = j.fixedTop; o.bottom = j.fixedBottom; owed.put(k, o); }
            else if (o.mat == j.mat) o.top = Math.max(o.top, j.fixedTop);
        }
        j.state = as; j.ms = (System.nanoTime() - j.started) / 1_000_000L;
        for (Chunk c : j.chunks) c.removePluginChunkTicket(plugin); j.chunks = new ArrayList<>();
        if (j == running) running = null;
    }
    /**
     * Loops because start can end a job at once (cancelled, or nothing found) and leave running
     * null; queued gifts start before the pending chat job.
     */
    private void startNext() {
        while (running == null) {
            Job j = premiumQueue.poll(); if (j == null) { j = chatPending; chatPending = null; }
            if (j == null) break; start(j);
        }
    }
    private void start(Job j) {
        Player p = Bukkit.getPlayerExact(j.player);
        // The player is looked up again: offline, in another world, or in a consumed world cancels
        // the job without a scan.
        if (p == null || p.getWorld() != j.world || consumed.test(j.world)) { j.state = "cancelled"; return; }
        j.started = System.nanoTime();
        loadLocks();
        scan(j);
        // A gift replaces any lock with the same origin and size with one holding this scan's
        // column tops, and the file is rewritten at once.
        if (j.premium && j.state != null) { // a gift locks its area
            List<int[]> gs = locks.computeIfAbsent(j.world.getName(), k -> new ArrayList<>());
            gs.removeIf(g -> g[0] == j.baseX && g[1] == j.baseZ && g[2] == j.size);
            int[] gift = new int[3 + j.size * j.size];
            gift[0] = j.baseX; gift[1] = j.baseZ; gift[2] = j.size;
            if (j.tops != null) System.arraycopy(j.tops, 0, gift, 3, j.tops.length);
            else Arrays.fill(gift, 3, gift.length, NO_TOP);
            gs.add(gift);
            saveLocks();
        }
        // A scan with no positions finishes as done without taking the running slot, tickets or
        // effects.
        if (j.pos.length == 0) { j.state = "done"; j.ms = 0; return; }
        j.state = "running"; running = j; remember(j);
        // Tickets keep the area's chunks loaded until stop or completion removes them.
        for (Chunk c : j.chunks) c.addPluginChunkTicket(plugin);
        if (j.fx) { border(j);
            // The sound plays for players within 96 blocks of the position captured at submission.
            for (Player near : j.world.getPlayers()) if (near.getLocation().distanceSquared(new Location(j.world, j.px, j.py, j.pz)) < 96.0 * 96.0)
                near.playSound(near.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.8f, 1.2f); }
        // The first step runs in this tick; the timer is needed only if work remains afterwards.
        step(j);
        if (running != null) ensureTask();
    }

    /**
     * Fills the job's origin, y range, chunk list, packed positions and, for gifts, per-column
     * tops. It reads only snapshots; step rechecks the live blocks.
     */
    private void scan(Job j) {
        World w = j.world;
        int feetX = (int) Math.floor(j.px), feetY = (int) Math.floor(j.py), feetZ = (int) Math.floor(j.pz);
        int size = j.size;
        // Area origin: fixed for lazy slices, else grid aligned or centred on the player.
        int x0 = j.fixedX0 != null ? j.fixedX0 : j.grid ? Math.floorDiv(feetX, size) * size : feetX - size / 2;
        int z0 = j.fixedZ0 != null ? j.fixedZ0 : j.grid ? Math.floorDiv(feetZ, size) * size : feetZ - size / 2;
        int minY = w.getMinHeight();
        // One below the feet plus above, clamped to the build limit: feetY 64 with above 4 gives
        // 67.
        int top = (int) Math.min(w.getMaxHeight() - 1L, (long) feetY - 1 + j.above);
        // depth 32 at feetY 64 gives 32; depth 0 (all) gives the world minimum.
        int bottom = j.depth <= 0 ? minY : Math.max(minY, feetY - j.depth);
        // A lazy slice keeps its heights; a chat scan deeper than NEAR leaves the rest as owed.
        if (j.fixedTop != null) { top = j.fixedTop; bottom = j.fixedBottom; }
        else if (!j.premium && bottom < feetY - NEAR) {
            // Example: feetY 64 and bottom 32 lies below 40, so 39..32 becomes owed and this scan
            // stops at 40; ensureLazy starts the timer that hands the rest out.
            String k = w.getName() + ":" + x0 + ":" + z0 + ":" + size;
            Owed o = new Owed(); o.world = w; o.x0 = x0; o.z0 = z0; o.size = size; o.mat = j.mat; o.data = j.data;
            o.top = feetY - NEAR - 1; o.bottom = bottom; owed.put(k, o);
            bottom = feetY - NEAR; ensureLazy();
        }
        j.baseX = x0; j.baseZ = z0; j.minY = minY; j.top = top; j.bottom = bottom;
        // An empty y range returns with no chunks and an empty pos, which start reports as done.
        if (top < bottom) return;
        // Chunk span from the area's corners: x0 -13 with size 16 covers x -13..2, which is chunks
        // -1..0.
        int cx0 = x0 >> 4, cz0 = z0 >> 4;
        int cx1 = (x0 + size - 1) >> 4, cz1 = (z0 + size - 1) >> 4;
        int ncx = cx1 - cx0 + 1, ncz = cz1 - cz0 + 1;
        // Indexed cx * ncz + cz, matching the lookup in the loop; the snapshots are taken with all
        // three extra-data flags off.
        ChunkSnapshot[] snaps = new ChunkSnapshot[ncx * ncz];
        List<Chunk> chunks = new ArrayList<>(ncx * ncz);
        for (int cx = 0; cx < ncx; cx++) for (int cz = 0; cz < ncz; cz++) {
            Chunk c = w.getChunkAt(cx0 + cx, cz0 + cz); chunks.add(c);
            snaps[cx * ncz + cz] = c.getChunkSnapshot(false, false, false); }
        j.chunks = chunks;
        int fx1 = (int) Math.floor(j.px - 0.3), fx2 = (int) Math.floor(j.px + 0.3);
        int fz1 = (int) Math.floor(j.pz - 0.3), fz2 = (int) Math.floor(j.pz + 0.3);
        boolean airMode = j.mat.isAir();
        boolean theEnd = w.getEnvironment() == World.Environment.THE_END;
        // Locks of this world, or an empty list when it has none.
        List<int[]> gifts = locks.getOrDefault(w.getName(), List.of());
        // A gift also refills air in locked columns, up to the lock's recorded top.
        int[] lockTop = null; int lockTopMax = Integer.MIN_VALUE;
        if (j.premium && !airMode && !gifts.isEmpty()) {
            // Only gift jobs with a non-air target use this; lockTop stays null when no locked
            // column reaches into the scan range.
            for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
                int X = x0 + x, Z = z0 + z;
                if (!locked(gifts, X, Z)) continue;
                int p = paidTop(gifts, X, Z);
                if (p == ChunkReplacer.NO_TOP) p = feetY - 1; // lock without heights: up to the feet
                p = Math.min(p, top);
                if (p < bottom) continue; // lock ends below the scan
                if (lockTop == null) { lockTop = new int[size * size]; Arrays.fill(lockTop, ChunkReplacer.NO_TOP); }
                lockTop[z * size + x] = p;
                // lockTopMax stops the empty-section skip from passing over sections where refills
                // are still owed.
                lockTopMax = Math.max(lockTopMax, p);
            }
        }
        int[] tops;
        if (j.premium) { // heights this gift writes, per column
            tops = new int[size * size]; Arrays.fill(tops, ChunkReplacer.NO_TOP); } else tops = null;
        int n = 0;
        // Scans top down, so the first position recorded in each column is its highest written y.
        for (int y = top; y >= bottom; y--) {
            // Section index: with minY -64, y 79 is in section 8, whose base is y 64.
            int sy = (y - minY) >> 4; boolean empty = true;
            for (ChunkSnapshot sn : snaps) if (!sn.isSectionEmpty(sy)) { empty = false; break; }
            // When every snapshot's section is empty and lies above all lock tops, y jumps to the
            // section base and the loop's decrement moves on: y 79 goes to 64, then to 63.
            if (empty && (minY + (sy << 4)) > lockTopMax) { y = Math.max(bottom, minY + (sy << 4)); continue; }
            for (int z = 0; z < size; z++) {
                int az = z0 + z;
                for (int x = 0; x < size; x++) {
                    int ax = x0 + x;
                    // Picks the snapshot from the chunk offsets; ax & 15 gives the in-chunk x,
                    // negative coordinates included.
                    ChunkSnapshot sn = snaps[((ax >> 4) - cx0) * ncz + ((az >> 4) - cz0)];
                    Material bm = sn.getBlockType(ax & 15, y, az & 15);
                    boolean refill = false;
                    if (bm.isAir()) {
                        if (lockTop == null || lockTop[z * size + x] < y) continue; // air is only refilled below a lock's top
                        refill = true;
                    }
                    else if (kept(bm, theEnd)) continue;
                    // Blocks already of the target are skipped, except in air mode.
                    if (bm == j.mat && !airMode) continue;
                    // Chat jobs skip locked columns.
                    if (!j.premium && locked(gifts, ax, az)) { j.lockedSkips++; continue; }
                    // Lucky blocks are left alone.
                    if (!refill && lucky != null && lucky.isLucky(w, ax, y, az)) continue;
                    // Grows the shared buffer by doubling.
                    if (n == scratch.length) scratch = Arrays.copyOf(scratch, n * 2);
                    // Packing example: y = minY + 5, z 3, x 10 gives 20480 + 192 + 10 = 20682. x
                    // and z fit in six bits because size is at most 48.
                    scratch[n++] = (((y - minY) << 12) | (z << 6) | x);
                    if (refill) j.refilled++;
                    // The first hit per column is its top, since y descends.
                    if (tops != null && tops[z * size + x] == ChunkReplacer.NO_TOP) tops[z * size + x] = y;
                }
            }
        }
        if (tops != null) { // also keep the heights of earlier locks in this area
            for (int i = 0; i < tops.length; i++) {
                if (lockTop != null && lockTop[i] != ChunkReplacer.NO_TOP) tops[i] = Math.max(tops[i], lockTop[i]);
                // Folds in heights from every overlapping lock. Because start removes the lock
                // with the same origin and size only after this scan, that lock's heights are kept
                // too.
                tops[i] = Math.max(tops[i], paidTop(gifts, x0 + i % size, z0 + i / size));
            }
            j.tops = tops;
        }
        // Copies out the used part, because scratch is reused by the next scan.
        j.pos = Arrays.copyOf(scratch, n);
    }
    private void ensureTask() {
        if (task != null) return;
        // One timer firing every tick drives the running job.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1, 1);
    }
    private void tick() {
        if (NukeTools.busy()) return; // paused while a nuke is busy
        if (running != null) step(running);
        // A job finished in this step frees the slot, so the next job starts in the same tick.
        if (running == null) startNext();
        // The timer stops when idle; ensureTask starts a new one.
        if (running == null && task != null) { task.cancel(); task = null; }
    }

    // === Lazy deeper levels: owed slices, top down, while a player is near ====================
    private void lazyTick() {
        // Owed work is handed out only when no job runs, waits or is queued.
        if (running != null || chatPending != null || !premiumQueue.isEmpty() || owed.isEmpty()) return;
        if (NukeTools.busy()) return;
        for (Iterator<Map.Entry<String, Owed>> it = owed.entrySet().iterator(); it.hasNext(); ) {
            Owed o = it.next().getValue();
            // Drops entries of unloaded worlds and entries whose range is used up.
            if (Bukkit.getWorld(o.world.getName()) == null || o.top < o.bottom) { it.remove(); continue; }
            for (Player p : o.world.getPlayers()) {
                Location l = p.getLocation();
                // The player must stand inside the area widened by 8 blocks on each side.
                if (l.getX() < o.x0 - 8 || l.getX() > o.x0 + o.size + 8 || l.getZ() < o.z0 - 8 || l.getZ() > o.z0 + o.size + 8) continue;
                // With o.top 39, a player up to Y 71 still counts as near.
                if (l.getY() - NEAR - 8 > o.top) continue; // player is too far above
                // One slice per 10 ticks, and only this one job at a time
                int bot = Math.max(o.bottom, o.top - LAZY_STEP + 1);
                // The slice is a chat job with no effects and an 8 ms budget, tied to the near
                // player, who must still be in this world when it starts.
                Job j = new Job(nextId++, p, o.mat, o.data, false, false, o.size, 0, 0, 8.0);
                j.lazy = true; j.fixedX0 = o.x0; j.fixedZ0 = o.z0; j.fixedTop = o.top; j.fixedBottom = bot;
                o.top = bot - 1;
                if (o.top < o.bottom) it.remove();
                // Nothing is running here, so submit starts the slice at once.
                submit(j);
                return;
            }
        }
    }
    /** Server average MSPT, the busy gauge, 0 when unavailable (treated as idle). */
    private static double mspt() {
        // Any throwable, for example when the server lacks this method, yields 0 and the full
        // budget.
        try { return Bukkit.getServer().getAverageTickTime(); } catch (Throwable t) { return 0; }
    }
    /**
     * Keeps at most 400 areas per world, replacing an entry with the same origin and size and
     * dropping the oldest beyond that.
     */
    private void remember(Job j) {
        List<int[]> l = recent.computeIfAbsent(j.world.getName(), k -> new ArrayList<>());
        l.removeIf(a -> a[0] == j.baseX && a[1] == j.baseZ && a[2] == j.size);
        l.add(new int[] { j.baseX, j.baseZ, j.size });
        while (l.size() > 400) l.remove(0);
    }
    /** True when a recent job covered this column. */
    boolean replacedArea(World w, int x, int z) { List<int[]> l = recent.get(w.getName()); return l != null && locked(l, x, z); }

    // === Bodies during the build ==============================================================
    private static List<double[]> bodies(World w) {
        // Dead players and spectators are left out, so blocks are written into their space.
        List<double[]> out = new ArrayList<>();
        for (Player p : w.getPlayers()) {
            if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            BoundingBox b = p.getBoundingBox();
            // The box is widened by 0.05 at the sides, raised 0.1 at the feet, and at least 1.8
            // tall plus 0.05.
            out.add(new double[] { b.getMinX() - 0.05, b.getMinY() + 0.1, b.getMinZ() - 0.05,
                b.getMaxX() + 0.05, Math.max(b.getMaxY(), b.getMinY() + 1.8) + 0.05, b.getMaxZ() + 0.05 });
        }
        return out;
    }
    private static boolean inBody(List<double[]> bodies, int bx, int by, int bz) {
        // A unit block at (bx, by, bz) counts when its cube overlaps a box on all three axes.
        for (double[] b : bodies) if (bx + 1 > b[0] && bx < b[3] && by + 1 > b[1] && by < b[4] && bz + 1 > b[2] && bz < b[5]) return true;
        return false;
    }

    /**
     * Writes positions from done onward until the list ends or the budget is spent, then finishes
     * the job if the list is through.
     */
    private void step(Job j) {
        long nsStart = System.nanoTime();
        double mspt = mspt();
        // Shrinks under load: a 12 ms budget stays 12 ms at mspt 20, drops to 6 ms at mspt 35 and
        // to 3 ms above 40.
        double budget = mspt > 40 ? j.budgetNs * 0.25 : mspt > 30 ? j.budgetNs * 0.5
            : mspt > 22 ? j.budgetNs * 0.75 : j.budgetNs;
        // Blocks inside a player's body are written as air.
        List<double[]> bodies = bodies(j.world);
        int baseX = j.baseX, baseZ = j.baseZ, minY = j.minY;
        while (j.done < j.pos.length) {
            int p = j.pos[j.done];
            // Decodes the packing from scan: 20682 gives x offset 10, z offset 3 and y minY + 5.
            int x = baseX + (p & 63), z = baseZ + ((p >> 6) & 63), y = minY + (p >> 12);
            // Recheck: the block may have changed since the scan.
            Block b = j.world.getBlockAt(x, y, z);
            Material bm = b.getType();
            boolean hole = bm.isAir();
            // A position that is now air is written only when the scan counted any refill; a
            // non-air block is written unless it is now kept.
            if (hole ? j.refilled > 0 : !kept(bm, endWorld(j)))
                b.setBlockData((!j.mat.isAir() && inBody(bodies, x, y, z)) ? AIR : j.data, false);
            j.done++;
            // The clock is read only when done reaches a multiple of 128, so one step can run a
            // little over its budget.
            if ((j.done & 127) == 0 && System.nanoTime() - nsStart > budget) break;
        }
        // Completion mirrors stop: final time, tickets released, running slot freed, then a
        // summary log line.
        if (j.done >= j.pos.length) {
            j.state = "done"; j.ms = (System.nanoTime() - j.started) / 1_000_000L;
            for (Chunk c : j.chunks) c.removePluginChunkTicket(plugin); j.chunks = new ArrayList<>();
            if (running == j) running = null;
            plugin.getLogger().info("Chunk Replacement: " + j.pos.length + " block(s) -> " + key(j.mat)
                + " in the " + j.size + "x" + j.size + " area " + area(j) + " y " + j.top + ".." + j.bottom
                + " of " + j.world.getName() + " in " + j.ms + " ms (job " + j.id + (j.premium ? ", gift" : "") + ")");
        }
    }
    private static boolean endWorld(Job j) { return j.world.getEnvironment() == World.Environment.THE_END; }

    private void border(Job j) {
        // The dust colour differs for gift and chat jobs.
        Particle.DustOptions dust = new Particle.DustOptions(j.premium ? Color.fromRGB(0xF97316) : Color.fromRGB(0xFACC15), 1.5f);
        double y = j.py + 0.2;
        // One particle per block along each of the four edges, from 0 to size inclusive, just
        // above the captured feet height.
        for (int s = 0; s <= j.size; s++) {
            j.world.spawnParticle(Particle.DUST, j.baseX + s, y, j.baseZ, 1, 0, 0, 0, 0, dust);
            j.world.spawnParticle(Particle.DUST, j.baseX + s, y, j.baseZ + j.size, 1, 0, 0, 0, 0, dust);
            j.world.spawnParticle(Particle.DUST, j.baseX, y, j.baseZ + s, 1, 0, 0, 0, 0, dust);
            j.world.spawnParticle(Particle.DUST, j.baseX + j.size, y, j.baseZ + s, 1, 0, 0, 0, 0, dust);
        }
    }

    // === Verbs: replace <player> <material> [size=4-48] [depth=N|all] [above=N|all] ==========
    private static String key(Material m) { return m.getKey().getKey(); }
    private static String area(Job j) { return j.baseX + "," + j.baseZ + ".." + (j.baseX + j.size - 1) + "," + (j.baseZ + j.size - 1); }
    private static int intOpt(Map<String, String> args, String key, int def, int lo, int hi) {
        // Out-of-range values are clamped, so size=100 becomes 48, while text that does not parse
        // returns the default unclamped, so size=abc becomes 16.
        try { return Math.max(lo, Math.min(hi, Integer.parseInt(args.getOrDefault(key, String.valueOf(def))))); }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * Returns false for an unknown verb and true for every handled one, errors included.
     */
    public boolean command(CommandSender sender, String[] argv, Map<String, String> args) {
        switch (argv[0]) {
            case "replace" -> {
                if (argv.length < 3) { sender.sendMessage("ERR usage: ttblocks replace <player> <material> [size=..]"); return true; }
                Player p = Bukkit.getPlayerExact(argv[1]);
                if (p == null) { sender.sendMessage("ERR no player " + argv[1]); return true; }
                if (p.isDead()) { sender.sendMessage("ERR dead"); return true; }
                if (consumed.test(p.getWorld())) { sender.sendMessage("ERR consumed " + p.getWorld().getName()); return true; }
                // Lower-cased before matchMaterial; a null result is turned away by allowed() as
                // not_a_block.
                Material mat = Material.matchMaterial(argv[2].toLowerCase(Locale.ROOT));
                String bad = allowed(mat);
                if (!bad.isEmpty()) { sender.sendMessage("ERR not_allowed " + argv[2] + " " + bad); return true; }
                boolean premium = "1".equals(args.get("premium"));
                // A material from PREMIUM passes allowed() but is accepted only with premium=1.
                if (PREMIUM.contains(mat) && !premium) { sender.sendMessage("ERR premium_only " + key(mat)); return true; }
                int size = intOpt(args, "size", 16, 4, 48);
                // depth=all maps to 0, which scan reads as down to the world minimum.
                int depth = "all".equals(args.get("depth")) ? 0 : intOpt(args, "depth", 32, 0, 4096);
                int above = "all".equals(args.get("above")) ? 4096 : intOpt(args, "above", 4, 0, 512);
                // Budget in milliseconds is clamped to 1..30; text that does not parse falls back
                // to 12.
                double budgetMs; try { budgetMs = Math.max(1, Math.min(30, Double.parseDouble(args.getOrDefault("budget", "12")))); }
                                 catch (NumberFormatException e) { budgetMs = 12; }
                BlockData data = mat.isAir() ? Bukkit.createBlockData(Material.AIR) : dataFor(mat);
                Job j = new Job(nextId++, p, mat, data, premium, !"0".equals(args.get("fx")),
                    size, depth, above, budgetMs);
                j.grid = "1".equals(args.get("grid"));
                String hint = "-";
                // Holding the previously running job lets the reply name the job this one
                // superseded.
                Job was = running; submit(j);
                if (was != null && "superseded".equals(was.state)) hint = String.valueOf(was.id);
                // The state may already be done or cancelled here; a pending job has no scan yet,
                // so its area is shown as "-".
                sender.sendMessage("REPLACE id=" + j.id + " state=" + j.state + " found=" + j.pos.length
                    + " world=" + j.world.getName() + " area=" + (j.state.equals("pending") ? "-" : area(j))
                    + " size=" + size + " y=" + j.top + ".." + j.bottom + " material=" + key(mat) + " superseded=" + hint
                    + " done=" + j.done + " locked=" + j.lockedSkips + " refilled=" + j.refilled);
            }
            case "rjob" -> {
                Job j; try { j = jobs.get(Integer.parseInt(argv.length > 1 ? argv[1] : "-1")); } catch (NumberFormatException e) { j = null; }
                if (j == null) { sender.sendMessage("RJOB unknown"); return true; }
                // Final time once stopped or finished, elapsed time while running, 0 if never
                // started.
                long ms = j.ms >= 0 ? j.ms : (j.started > 0 ? (System.nanoTime() - j.started) / 1_000_000L : 0);
                sender.sendMessage("RJOB id=" + j.id + " state=" + j.state + " set=" + j.done + " total=" + j.pos.length
                    + " ms=" + ms + " material=" + key(j.mat));
            }
            case "rstatus" -> {
                // Counts only jobs still kept in the trimmed history.
                int done = 0; for (Job j : jobs.values()) if ("done".equals(j.state)) done++;
                sender.sendMessage("RSTATUS owed=" + owed.size() + " mspt=" + String.format(Locale.ROOT, "%.1f", mspt())
                + " running=" + (running == null ? "-" : running.id) + " pending=" + (premiumQueue.size() + (chatPending == null ? 0 : 1))
                + " done=" + done + (running == null ? "" : " set=" + running.done + " total=" + running.pos.length
                    + " material=" + key(running.mat)));
            }
            case "rcancel" -> sender.sendMessage("RCANCEL n=" + cancelAll());
            case "rmaterials" -> {
                List<String> ids = new ArrayList<>();
                // Premium materials are left out of the list even though allowed() passes them.
                for (Material m : Material.values()) if (m.isBlock() && !m.isLegacy() && !PREMIUM.contains(m) && allowed(m).isEmpty()) ids.add(key(m));
                // 150 ids per page: 420 ids make 3 pages.
                int PAGE = 150, pages = Math.max(1, (ids.size() + PAGE - 1) / PAGE);
                int page = 0; try { page = Integer.parseInt(argv.length > 1 ? argv[1] : "0"); } catch (NumberFormatException ignored) {}
                // The requested page is clamped into range, and text that does not parse shows
                // page 0.
                page = Math.max(0, Math.min(pages - 1, page));
                sender.sendMessage("RMATERIALS page=" + page + " pages=" + pages + " total=" + ids.size() + " "
                    + String.join(",", ids.subList(Math.min(ids.size(), page * PAGE), Math.min(ids.size(), (page + 1) * PAGE))));
            }
            case "rlocks" -> {
                loadLocks();
                // clear empties the map and rewrites the file with no lines.
                if (argv.length > 1 && argv[1].equals("clear")) { locks.clear(); saveLocks(); }
                int n = 0; for (List<int[]> l : locks.values()) n += l.size();
                sender.sendMessage("RLOCKS n=" + n);
            }
            case "rcheck" -> {
                Material m = argv.length > 1 ? Material.matchMaterial(argv[1].toLowerCase(Locale.ROOT)) : null;
                // With no argument the material is null, which reports not_a_block.
                String bad = allowed(m);
                sender.sendMessage("RCHECK ok=" + (bad.isEmpty() ? 1 : 0)
                    + " premium=" + (m != null && PREMIUM.contains(m) ? 1 : 0)
                    + " why=" + (bad.isEmpty() ? "-" : bad));
            }
            default -> { return false; }
        }
        return true;
    }
}
