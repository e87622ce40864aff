/*
 * Runs a console-only command that mainly deletes chosen block types in a square around a player,
 * and hands other subcommands to a ChunkReplacer or a BlackHole. A delete reads chunk snapshots
 * once in scan, which packs every matching position into an array ordered top to bottom. The game
 * thread then works through that array in step: the first slice runs at once, and the rest run on
 * a shared repeating task that calls tick every tick until no job is left running. The jobs map,
 * nextId and task are shared by all jobs. enable must run before the command or the guard
 * listeners do anything, and setLucky feeds lucky-block positions into both scanning and the
 * replacer.
 */
package ttmc.blocks;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Console-only {@code ttblocks} command. A delete collects the matching
 * blocks around a player from chunk snapshots, then the game thread
 * removes them in time-bounded slices per tick.
 */
public final class ChunkDeleter implements CommandExecutor {

    /**
     * Block types that are never deleted, not even by an explicit
     * request.
     */
    public static final java.util.Set<Material> PROTECTED =
            java.util.EnumSet.noneOf(Material.class);
    static {
        // Material.matchMaterial returns null for any name the running server's Material enum
        // lacks, so such names are skipped instead of failing class loading.
        for (var n : new String[] {
            "BEDROCK", "END_PORTAL_FRAME", "END_PORTAL", "END_GATEWAY",
            "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK",
            "REPEATING_COMMAND_BLOCK", "STRUCTURE_BLOCK",
            "STRUCTURE_VOID", "JIGSAW", "BARRIER",
            "REINFORCED_DEEPSLATE", "NETHER_PORTAL",
            "SPAWNER", "TRIAL_SPAWNER", "VAULT",
            "TEST_BLOCK", "TEST_INSTANCE_BLOCK", "LIGHT", "AIR",
            "CAVE_AIR", "VOID_AIR", "MOVING_PISTON"
        }) {
            Material m = Material.matchMaterial(n);
            if (m != null) {
                PROTECTED.add(m);
            }
        }
    }

    private final JavaPlugin plugin;
    private final BlockPack pack;
    private LuckyBlocks lucky;

    /**
     * When lucky is null, scan skips the lucky check and queues every matching unprotected block.
     */
    public void setLucky(LuckyBlocks lucky) {
        this.lucky = lucky;
        replacer.setLucky(lucky);
    }

    /**
     * Holds one delete: the packed positions from scan, how far step has got through them, and the
     * settings and timing fields used for the replies and the log line.
     */
    private static final class Job {
        final int id;
        final World world;
        final org.bukkit.Chunk chunk;
        final java.util.List<org.bukkit.Chunk> chunks;
        final int baseX, baseZ, size, minY;
        /**
         * Example: y - minY = 70, z = 5, x = 10 packs to 286720 | 320 | 10 = 287050. step and
         * particles read it back as x = p & 63, z = (p >> 6) & 63 and y offset = p >> 12. x and z
         * fit in 6 bits because size is at most 48.
         */
        final int[] pos;       /* (y - minY)<<12 | z<<6 | x, delete order */
        /**
         * Runs parallel to pos, so index i in both arrays describes the same block.
         */
        final byte[] what;     /* 0 = remove, 1 = de-waterlog */
        final boolean physics, fx;
        /**
         * Example: a budget of 8 ms is stored as 8,000,000 ns.
         */
        final double budgetNs; /* ms handed in; stored in ns */
        final Material shown;
        /**
         * step checks this set against the live block, so a block whose type changed after the
         * scan is left alone.
         */
        final java.util.Set<Material> types; /* requested; a queued block is removed only as one */
        /**
         * Filled once by the delete command with players within 128 blocks of the target; finish
         * plays its sound only to these players.
         */
        final java.util.List<Player> watchers =
                new java.util.ArrayList<>();
        /**
         * Index of the next entry in pos to process; it counts entries handled, including ones
         * that step skipped.
         */
        int done;
        long started = System.nanoTime();
        /**
         * Stays -1 until finish, or set to 0 when the scan found nothing.
         */
        long ms = -1;
        boolean finished;
        Job(int id, World world, org.bukkit.Chunk chunk,
                java.util.List<org.bukkit.Chunk> chunks, int baseX, int baseZ,
                int size, int minY, int[] pos, byte[] what, boolean physics,
                boolean fx, double budgetMs, Material shown, java.util.Set<Material> types) {
            this.id = id;
            this.world = world;
            this.chunk = chunk;
            this.chunks = chunks;
            this.baseX = baseX;
            this.baseZ = baseZ;
            this.size = size;
            this.minY = minY;
            this.pos = pos;
            this.what = what;
            this.physics = physics;
            this.fx = fx;
            this.budgetNs = budgetMs * 1e6;
            this.shown = shown;
            this.types = types;
        }
    }

    /**
     * Keyed by job id. Finished jobs stay here so the job subcommand can still report them, until
     * tick prunes them.
     */
    private final java.util.Map<Integer, Job> jobs = new HashMap<>();
    private final java.util.Map<Material, Boolean> waterloggable = new HashMap<>();

    /**
     * Caches per material whether its default block data implements Waterlogged, so
     * createBlockData runs at most once per type. Non-block materials map to false.
     */
    private boolean canHoldWater(Material m) {
        return waterloggable.computeIfAbsent(m,
                mm -> mm.isBlock() && mm.createBlockData()
                        instanceof Waterlogged);
    }

    /**
     * Ids start at 1 and grow by one per scan, so the lowest key in jobs is always the oldest job.
     */
    private int nextId = 1;
    /**
     * Non-null exactly while the repeating tick task is scheduled; ensureTask and tick keep it
     * that way.
     */
    private BukkitTask task;

    private final BlackHole blackHole;
    private final ChunkReplacer replacer;

    /**
     * The replacer is built first because BlackHole takes it. Its consumed callback is then
     * pointed back at the black hole, which links the two both ways.
     */
    public ChunkDeleter(JavaPlugin plugin, BlockPack pack) {
        this.plugin = plugin;
        this.pack = pack;
        this.replacer = new ChunkReplacer(plugin);
        this.blackHole = new BlackHole(plugin, replacer, pack);
        replacer.setConsumed(blackHole::consumed);
    }

    public void disable() {
        blackHole.disable();
    }

    /**
     * Each call registers new guard listener instances, so calling it twice would register every
     * handler a second time.
     */
    public void enable() {
        plugin.getCommand("ttblocks").setExecutor(this);
        /* While the pack is enabled, TNT is not chain-primed by explosions
         * or fire, and explosions drop nothing. */
        Bukkit.getPluginManager().registerEvents(
                new TntGuard(pack), plugin);
        /* Keeps falling blocks and flowing fluids still inside replaced
         * areas. */
        Bukkit.getPluginManager().registerEvents(
                new AreaGuard(pack, replacer), plugin);
        blackHole.enable();
    }

    /**
     * Suppresses falling blocks and fluid flow in areas the replacer
     * has taken over, while the pack is enabled.
     */
    static final class AreaGuard
            implements org.bukkit.event.Listener {
        /**
         * Read on every event, so toggling the pack takes effect at once without re-registering.
         */
        private final BlockPack pack;
        private final ChunkReplacer replacer;

        AreaGuard(BlockPack pack, ChunkReplacer replacer) {
            this.pack = pack;
            this.replacer = replacer;
        }

        /**
         * A falling block entity turning an existing block into air marks the moment the block
         * starts to fall. Cancelling it keeps the block where it is.
         */
        @EventHandler(ignoreCancelled = true)
        public void onFall(org.bukkit.event.entity.EntityChangeBlockEvent event) {
            if (!pack.enabled()
                    || !(event.getEntity() instanceof org.bukkit.entity.FallingBlock)) {
                return;
            }
            Block from = event.getBlock();
            /* A solid block about to start falling inside a replaced
             * area stays in place. */
            if (!from.getType().isAir() && event.getTo().isAir()
                    && replacer.replacedArea(from.getWorld(),
                            from.getX(), from.getZ())) {
                event.setCancelled(true);
            }
        }

        /**
         * The check uses only the source block's column, so any flow that starts inside a replaced
         * area is stopped, wherever it is heading.
         */
        @EventHandler(ignoreCancelled = true)
        public void onFlow(org.bukkit.event.block.BlockFromToEvent event) {
            if (!pack.enabled()) {
                return;
            }
            Block from = event.getBlock();
            if (replacer.replacedArea(from.getWorld(),
                    from.getX(), from.getZ())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Listens only while the pack is enabled: it stops TNT primed by explosions or fire, and it
     * zeroes explosion drops.
     */
    static final class TntGuard
            implements org.bukkit.event.Listener {
        private final BlockPack pack;
        TntGuard(BlockPack pack) {
            this.pack = pack;
        }

        @EventHandler(ignoreCancelled = true)
        public void onPrime(org.bukkit.event.block.TNTPrimeEvent event) {
            if (!pack.enabled()) {
                return;
            }
            var cause = event.getCause();
            if (cause == org.bukkit.event.block.TNTPrimeEvent
                    .PrimeCause.EXPLOSION
                    || cause == org.bukkit.event.block.TNTPrimeEvent
                            .PrimeCause.FIRE) {
                event.setCancelled(true); /* not ignited */
            }
        }

        @EventHandler(ignoreCancelled = true)
        public void onEntityExplode(
                org.bukkit.event.entity.EntityExplodeEvent event) {
            // A yield of 0 means none of the blocks destroyed by the explosion drop items. The
            // blocks themselves are still destroyed.
            if (pack.enabled()) {
                event.setYield(0f); /* no drops */
            }
        }

        @EventHandler(ignoreCancelled = true)
        public void onBlockExplode(
                org.bukkit.event.block.BlockExplodeEvent event) {
            if (pack.enabled()) {
                event.setYield(0f);
            }
        }
    }

    /**
     * Counts only unfinished jobs; finished ones kept in the map for reporting are not counted.
     */
    public int running() {
        int n = 0;
        for (Job j : jobs.values()) {
            if (!j.finished) {
                n++;
            }
        }
        return n;
    }

    /**
     * Splits on commas, skips blank tokens, and trims and lower-cases each token before
     * matchMaterial. Unknown names and non-block materials are added to unknown untrimmed.
     * Example: "stone,,Dirt,foo" gives {STONE, DIRT} with unknown ["foo"]. The EnumSet drops
     * duplicates.
     */
    private static java.util.Set<Material> parse(String arg,
            java.util.List<String> unknown) {
        java.util.Set<Material> out =
                java.util.EnumSet.noneOf(Material.class);
        for (String tok : arg.split(",")) {
            if (tok.isBlank()) {
                continue;
            }
            Material m =
                    Material.matchMaterial(tok.trim().toLowerCase(
                            java.util.Locale.ROOT));
            if (m != null && m.isBlock()) {
                out.add(m);
            } else {
                unknown.add(tok);
            }
        }
        return out;
    }

    /**
     * One shared air BlockData is passed to every removal, so step does not build a new one per
     * block.
     */
    private static final BlockData AIR = Bukkit.createBlockData(Material.AIR);

    /** Collects, top to bottom, the blocks to remove or de-waterlog in a
     *  size×size square centred on the player, reading chunk snapshots
     *  of every chunk the square touches. Sections empty in all of them
     *  are skipped. */
    private Job scan(Player player, java.util.Set<Material> types,
            boolean physics, boolean fx, double budgetMs, int size) {
        World w = player.getWorld();
        Location center = player.getLocation();
        org.bukkit.Chunk centerChunk = center.getChunk();
        int centerX = center.getBlockX(), centerZ = center.getBlockZ();
        // Example: size 16 with the player at x = 100 gives baseX = 92, covering 92..107. An odd
        // size puts the extra column on the high side.
        int baseX = centerX - size / 2, baseZ = centerZ - size / 2;
        // floorDiv rounds toward negative infinity. baseX = -5 maps to chunk -1, where plain
        // division would give 0.
        int cx0 = Math.floorDiv(baseX, 16), cz0 = Math.floorDiv(baseZ, 16);
        // Continuing the example, cx0 = 5 and cx1 = floorDiv(107, 16) = 6, so the square spans two
        // chunks along X.
        int cx1 = Math.floorDiv(baseX + size - 1, 16);
        int cz1 = Math.floorDiv(baseZ + size - 1, 16);
        int chunksX = cx1 - cx0 + 1, chunksZ = cz1 - cz0 + 1;
        ChunkSnapshot[] snaps = new ChunkSnapshot[chunksX * chunksZ];
        java.util.List<org.bukkit.Chunk> chunks = new java.util.ArrayList<>();
        for (int x = 0; x < chunksX; x++) {
            for (int z = 0; z < chunksZ; z++) {
                // Chunks are laid out x-major, matching the index x * chunksZ + z used when
                // reading snapshots below. The snapshots skip height-map and biome data because
                // only block types and block data are read.
                org.bukkit.Chunk ch = w.getChunkAt(cx0 + x, cz0 + z);
                chunks.add(ch);
                snaps[x * chunksZ + z] = ch.getChunkSnapshot(
                        false, false, false);
            }
        }
        int minY = w.getMinHeight(), maxY = w.getMaxHeight();
        // Asking for WATER also queues waterlogged blocks of other types for de-waterlogging, not
        // only water blocks.
        boolean waterAll = types.contains(Material.WATER);
        int[] posAll = new int[4096];
        byte[] whatAll = new byte[4096];
        int count = 0;
        Material shown = null;
        // Walks from the top down, so pos lists higher layers first and step clears the area from
        // the top.
        for (int y = maxY - 1; y >= minY; y--) {
            // Section index of y; for example, with minY = -64, y = -1 falls in section 63 >> 4 =
            // 3.
            int sc = (y - minY) >> 4;
            boolean empty = true;
            for (ChunkSnapshot s : snaps) {
                if (!s.isSectionEmpty(sc)) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                // Together with the loop's y--, this jumps to the top of the section below.
                // Example: minY = -64, sc = 3 sets y = -16, and the next pass runs at y = -17, the
                // top of section 2.
                y = minY + (sc << 4); /* skip to the section's floor */
                continue;
            }
            for (int z = 0; z < size; z++) {
                int wz = baseZ + z;
                for (int x = 0; x < size; x++) {
                    int wx = baseX + x;
                    // The shift and mask work for negative coordinates too: wx = -5 gives chunk -1
                    // and local x 11.
                    ChunkSnapshot s = snaps[((wx >> 4) - cx0) * chunksZ + ((wz >> 4) - cz0)];
                    Material m = s.getBlockType(wx & 15, y, wz & 15);
                    boolean wet;
                    // An exact type match queues a removal. Otherwise, when water was requested, a
                    // waterlogged block is queued for de-waterlogging. canHoldWater runs before
                    // getBlockData, so block data is only fetched for types that can be
                    // waterlogged.
                    if (types.contains(m)) {
                        wet = false;
                    } else if (waterAll && !PROTECTED.contains(m)
                            && canHoldWater(m)
                            && s.getBlockData(
                                    wx & 15, y, wz & 15)
                            instanceof Waterlogged wl
                            && wl.isWaterlogged()) {
                        wet = true;
                    } else {
                        continue;
                    }
                    // Protected types and lucky-block positions are never queued, even when they
                    // were requested by type or hold water.
                    if (!PROTECTED.contains(m)
                            && (lucky == null
                                    || !lucky.isLucky(w, wx, y, wz))) {
                        // The arrays start at 4096 entries and double when full. Both always grow
                        // together so they stay index-aligned.
                        if (count == posAll.length) {
                            posAll = java.util.Arrays.copyOf(posAll, count * 2);
                            whatAll =
                                    java.util.Arrays.copyOf(whatAll, count * 2);
                        }
                        posAll[count] =
                                ((y - minY) << 12) | (z << 6) | x;
                        whatAll[count] = (byte) (wet ? 1 : 0);
                        count++;
                        // The first removed type in scan order is the topmost one. particles uses
                        // it for every puff in the job.
                        if (shown == null && !wet) {
                            shown = m;
                        }
                    }
                }
            }
        }
        // The arrays are trimmed to count, so pos.length is exactly the number of queued entries.
        return new Job(nextId++, w, centerChunk, chunks, baseX, baseZ,
                size, minY,
                java.util.Arrays.copyOf(posAll, count),
                java.util.Arrays.copyOf(whatAll, count), physics, fx,
                budgetMs, shown, types);
    }

    /**
     * A single timer serves every job. It starts one tick after scheduling and repeats every tick.
     */
    private void ensureTask() {
        if (task != null) {
            return;
        }
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L,
                1L);
    }

    /**
     * Gives each unfinished job one slice, so a tick can take up to the sum of their budgets. The
     * timer cancels itself on the first tick that finds no work.
     */
    private void tick() {
        boolean work = false;
        for (Job j : jobs.values()) {
            if (j.finished) {
                continue;
            }
            work = true;
            step(j);
        }
        if (!work && task != null) {
            task.cancel();
            task = null;
        }
        /* Forget the oldest job once finished so the job table stays bounded. */
        if (jobs.size() > 20) {
            int drop = jobs.keySet().stream().mapToInt(Integer::intValue)
                    .min().orElse(0);
            Job oldest = jobs.get(drop);
            if (oldest != null && oldest.finished) {
                jobs.remove(drop);
            }
        }
    }

    /**
     * Resumes at j.done and re-reads each live block instead of trusting the snapshot. A
     * de-waterlog entry is applied only if the block is still waterlogged. A removal happens only
     * if the block's current type is still requested and unprotected. Skipped entries still
     * advance done.
     */
    private void step(Job j) {
        long slice = System.nanoTime();
        int before = j.done;
        while (j.done < j.pos.length) {
            int p = j.pos[j.done];
            Block b = j.world.getBlockAt(j.baseX + (p & 63),
                    j.minY + (p >> 12), j.baseZ + ((p >> 6) & 63));
            if (j.what[j.done] == 1) {
                if (b.getBlockData() instanceof Waterlogged wl
                        && wl.isWaterlogged()) {
                    wl.setWaterlogged(false);
                    b.setBlockData(wl, j.physics);
                }
            } else if (!PROTECTED.contains(b.getType()) && j.types.contains(b.getType())) {
                b.setBlockData(AIR, j.physics);
            }
            j.done++;
            /* Check the clock every 64 blocks. */
            if ((j.done & 63) == 0
                    && System.nanoTime() - slice > j.budgetNs) {
                break;
            }
        }
        // Puffs cover only the entries handled in this slice, from before to done.
        if (j.fx) {
            particles(j, before, j.done);
        }
        // A job that finishes inside a slice is closed in that same call, whether the slice ran
        // from the command or from tick.
        if (j.done >= j.pos.length) {
            finish(j);
        }
    }

    /** Block-break puffs for the removed batch: a deterministic sample
     *  (≤40 per tick) spread evenly across the newly removed slice. */
    private void particles(Job j, int from, int to) {
        int n = to - from;
        if (n <= 0 || j.shown == null) {
            return;
        }
        int samples = Math.min(n, 40);
        BlockData data = j.shown.createBlockData();
        double stride = (double) n / samples;
        for (int s = 0; s < samples; s++) {
            int i = from + (int) (s * stride);
            int p = j.pos[i];
            if (j.what[i] != 0) {
                continue; /* only removed blocks get puffs */
            }
            Location at = new Location(j.world, j.baseX + (p & 63) + 0.5,
                    j.minY + (p >> 12) + 0.5, j.baseZ + ((p >> 6) & 63) + 0.5);
            if (j.shown == Material.WATER || j.shown == Material.LAVA) {
                /* Liquids get splash or lava particles instead of block
                 * particles. */
                j.world.spawnParticle(j.shown == Material.WATER
                        ? Particle.SPLASH : Particle.LAVA, at, 3, 0.3,
                        0.3, 0.3, 0.0);
            } else {
                j.world.spawnParticle(Particle.BLOCK, at, 4, 0.3, 0.3, 0.3,
                        0.0, data);
            }
            /* A poof cloud on every eighth sample. */
            if (s % 8 == 0) {
                j.world.spawnParticle(Particle.POOF, at, 1, 0.2, 0.2,
                        0.2, 0.01);
            }
        }
    }

    /** Outlines the job's area with dust along its four edges, three
     *  layers high starting at y. */
    private void border(Job j, double y) {
        // Each call spawns 4 × (size + 1) × 3 dust particles; for size 16 that is 204.
        Particle.DustOptions line = new Particle.DustOptions(
                org.bukkit.Color.fromRGB(0x4ADE80), 1.5f);
        for (int h = 0; h < 3; h++) {
            double yy = y + h;
            // Points run from 0 to size inclusive along the outer edges, so the outline reaches all
            // four corners, one block past the last covered block.
            for (int i = 0; i <= j.size; i++) {
                j.world.spawnParticle(Particle.DUST, j.baseX + i, yy,
                        j.baseZ, 1, 0, 0, 0, 0, line);
                j.world.spawnParticle(Particle.DUST, j.baseX + i, yy,
                        j.baseZ + j.size, 1, 0, 0, 0, 0, line);
                j.world.spawnParticle(Particle.DUST, j.baseX, yy,
                        j.baseZ + i, 1, 0, 0, 0, 0, line);
                j.world.spawnParticle(Particle.DUST, j.baseX + j.size, yy,
                        j.baseZ + i, 1, 0, 0, 0, 0, line);
            }
        }
    }

    /**
     * The elapsed time runs from Job construction, after the scan, to the last slice. The chunk
     * tickets added by the delete command are released here.
     */
    private void finish(Job j) {
        j.finished = true;
        j.ms = (System.nanoTime() - j.started) / 1_000_000;
        for (org.bukkit.Chunk c : j.chunks) {
            c.removePluginChunkTicket(plugin);
        }
        if (j.fx) {
            for (Player p : j.watchers) {
                if (p.isOnline()) {
                    p.playSound(p.getLocation(),
                            Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 1f, 0.8f);
                }
            }
        }
        // The reported count is pos.length, which includes de-waterlogged entries and entries that
        // step skipped.
        plugin.getLogger().info("Block Destruction: removed "
                + j.pos.length + " block(s) in the " + j.size + "x" + j.size
                + " area " + area(j)
                + " of " + j.world.getName() + " in " + j.ms
                + " ms (job " + j.id + ")");
    }

    /**
     * Both corners are inclusive; for example, baseX = baseZ = 92 with size 16 gives
     * "92,92..107,107".
     */
    private static String area(Job j) {
        return j.baseX + "," + j.baseZ + ".."
                + (j.baseX + j.size - 1) + "," + (j.baseZ + j.size - 1);
    }

    /**
     * Collects key=value tokens from index from onward. Tokens with no '=' or a leading '=' are
     * ignored. Only the first '=' splits, so values may contain more. A later duplicate key
     * overwrites an earlier one.
     */
    private static java.util.Map<String, String> opts(String[] a, int from) {
        java.util.Map<String, String> m = new HashMap<>();
        for (int i = from; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq > 0) {
                m.put(a[i].substring(0, eq), a[i].substring(eq + 1));
            }
        }
        return m;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd,
            String label, String[] a) {
        // Any sender that is not a player, such as the console or RCON, is accepted.
        if (sender instanceof Player) {
            sender.sendMessage("Console / RCON only.");
            return true;
        }
        if (a.length == 0) {
            sender.sendMessage("ERR usage: ttblocks delete|job|count|chunk"
                    + "|materials|announce|enable|disable|status|replace"
                    + "|rjob|rstatus|rcancel|rmaterials|rcheck");
            return true;
        }
        // Replacer subcommands get options parsed from index 3 and black-hole subcommands from
        // index 2, so their positional arguments are not read as options.
        switch (a[0]) {
            /* Chunk replacement commands, handled by ChunkReplacer. */
            case "replace", "rjob", "rstatus", "rcancel",
                    "rmaterials", "rcheck", "rlocks" ->
                replacer.command(sender, a, opts(a, 3));
            case "blackhole", "bhstatus", "bhrelease", "bhlock",
                    "bhclear", "bhcheck" ->
                blackHole.command(sender, a, opts(a, 2));
            case "delete" -> {
                if (a.length < 3) {
                    sender.sendMessage("ERR usage: ttblocks delete <player> "
                            + "<material,...>");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(a[1]);
                if (target == null) {
                    sender.sendMessage("ERR no player " + a[1]);
                    return true;
                }
                if (target.isDead()) {
                    sender.sendMessage("ERR dead");
                    return true;
                }
                java.util.List<String> unknown = new java.util.ArrayList<>();
                java.util.Set<Material> types = parse(a[2], unknown);
                // This runs before the empty check, so a request naming only protected types is
                // rejected.
                types.removeAll(PROTECTED); /* protected types are never deleted */
                if (types.isEmpty()) {
                    sender.sendMessage("ERR no deletable block types in "
                            + a[2]);
                    return true;
                }
                var o = opts(a, 3);
                // Clamped to 1..30 ms. "budget=50" gives 30, "budget=0.5" gives 1, and a
                // non-numeric value keeps 8.
                double budget = 8.0; /* ms of slice per tick */
                try {
                    budget = Math.max(1, Math.min(30, Double.parseDouble(
                            o.getOrDefault("budget", "8"))));
                } catch (NumberFormatException ignored) {
                }
                // Clamped to 4..48, which keeps x and z below 64 so they fit the 6-bit fields of
                // the packed positions.
                int size = 16; /* player-centred 16×16 default */
                try {
                    size = Math.max(4, Math.min(48, Integer.parseInt(
                            o.getOrDefault("size", "16"))));
                } catch (NumberFormatException ignored) {
                }
                long t0 = System.nanoTime();
                // Physics is applied only for physics=1, while effects stay on unless fx=0.
                Job job = scan(target, types, "1".equals(o.get("physics")),
                        !"0".equals(o.get("fx")), budget, size);
                long scanUs = (System.nanoTime() - t0) / 1000;
                jobs.put(job.id, job);
                // An empty job is recorded as finished with 0 ms, adds no chunk tickets, and never
                // starts the timer.
                if (job.pos.length == 0) {
                    job.finished = true;
                    job.ms = 0;
                } else {
                    // Plugin tickets keep the chunks loaded while slices run. finish removes them.
                    for (org.bukkit.Chunk c : job.chunks) {
                        c.addPluginChunkTicket(plugin);
                    }
                    double r2 = 128.0 * 128.0;
                    for (Player p : job.world.getPlayers()) {
                        if (p.getLocation().distanceSquared(
                                target.getLocation()) < r2) {
                            job.watchers.add(p);
                        }
                    }
                    if (job.fx) {
                        // The border is drawn twice, the second time 6 ticks later at the target's
                        // height at that moment.
                        border(job, target.getLocation().getY());
                        Bukkit.getScheduler().runTaskLater(plugin,
                                () -> border(job, target.getLocation()
                                        .getY()), 6L);
                        for (Player p : job.watchers) {
                            p.playSound(p.getLocation(),
                                    Sound.BLOCK_BEACON_DEACTIVATE, 0.9f,
                                    1.4f);
                        }
                    }
                    // Because the first slice runs here, done in the reply already counts it, and
                    // a small job may already be finished.
                    step(job); /* first slice right away */
                    if (!job.finished) {
                        ensureTask();
                    }
                }
                sender.sendMessage("DELETE id=" + job.id + " found="
                        + job.pos.length
                        + " world=" + job.world.getName()
                        + " chunk=" + job.chunk.getX() + "," + job.chunk.getZ()
                        + " area=" + area(job) + " size=" + job.size
                        + " chunks=" + job.chunks.size()
                        + " scan_us=" + scanUs + " done=" + job.done
                        + (unknown.isEmpty()
                                ? "" : " unknown=" + String.join(",", unknown)));
            }
            // A missing id is read as -1, which never matches because ids start at 1. A
            // non-numeric id also reports unknown.
            case "job" -> {
                Job job;
                try {
                    job = jobs.get(Integer.parseInt(
                            a.length > 1 ? a[1] : "-1"));
                } catch (NumberFormatException e) {
                    job = null;
                }
                if (job == null) {
                    sender.sendMessage("JOB unknown");
                    return true;
                }
                sender.sendMessage("JOB id=" + job.id + " state="
                        + (job.finished ? "done" : "running")
                        + " removed=" + job.done + " total=" + job.pos.length
                        + " ms=" + (job.finished ? job.ms
                                : (System.nanoTime() - job.started) / 1_000_000));
            }
            // Counts one chunk, the player's own or the one given by cx cz. There is no
            // protection, lucky or section-skipping filter. Unknown type names are dropped
            // silently, and waterlogged blocks are counted only when they are not already of a
            // requested type.
            case "count" -> {
                if (a.length < 3) {
                    sender.sendMessage("ERR usage: ttblocks count "
                            + "<player> <material,...> [cx cz]");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(a[1]);
                if (target == null) {
                    sender.sendMessage("ERR no player " + a[1]);
                    return true;
                }
                java.util.Set<Material> types =
                        parse(a[2], new java.util.ArrayList<>());
                World w = target.getWorld();
                org.bukkit.Chunk c;
                try {
                    c = a.length >= 5
                            ? w.getChunkAt(Integer.parseInt(a[3]),
                                    Integer.parseInt(a[4]))
                            : target.getLocation().getChunk();
                } catch (NumberFormatException e) {
                    sender.sendMessage("ERR bad chunk");
                    return true;
                }
                ChunkSnapshot s = c.getChunkSnapshot(false, false, false);
                int n = 0, wet = 0;
                for (int y = w.getMinHeight(); y < w.getMaxHeight(); y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (types.contains(
                                    s.getBlockType(x, y, z))) {
                                n++;
                            } else if (types.contains(Material.WATER)
                                    && s.getBlockData(x, y, z)
                                    instanceof Waterlogged wl
                                    && wl.isWaterlogged()) {
                                wet++;
                            }
                        }
                    }
                }
                sender.sendMessage("COUNT n=" + n
                        + " waterlogged=" + wet
                        + " chunk=" + c.getX() + "," + c.getZ()
                        + " world=" + w.getName());
            }
            // The chunk coordinates come from shifting the block coordinates right by 4.
            case "chunk" -> { /* the player's chunk and position */
                Player target = a.length > 1
                        ? Bukkit.getPlayerExact(a[1]) : null;
                if (target == null) {
                    sender.sendMessage("ERR no player");
                    return true;
                }
                Location l = target.getLocation();
                sender.sendMessage(String.format(
                        java.util.Locale.ROOT,
                        "CHUNK world=%s cx=%d cz=%d x=%.1f y=%.1f z=%.1f"
                        + " env=%s dead=%d",
                        l.getWorld().getName(), l.getBlockX() >> 4,
                        l.getBlockZ() >> 4, l.getX(), l.getY(), l.getZ(),
                        l.getWorld().getEnvironment().name()
                                .toLowerCase(java.util.Locale.ROOT),
                        target.isDead() ? 1 : 0));
            }
            // Example: 1000 names at 150 per page give 7 pages, and a request for page 9 is
            // clamped to page 6. With no names, pages is 0, p becomes 0 and the page is empty.
            case "materials" -> { /* deletable types, paged */
                java.util.List<String> names = new java.util.ArrayList<>();
                for (Material m : Material.values()) {
                    if (m.isBlock() && !m.isLegacy() && !m.isAir()
                            && !PROTECTED.contains(m)) {
                        names.add(m.getKey().getKey());
                    }
                }
                final int page = 150;
                int pages = (names.size() + page - 1) / page;
                int want = 0;
                try {
                    want = Integer.parseInt(a.length > 1 ? a[1] : "0");
                } catch (NumberFormatException ignored) {
                }
                int p = Math.max(0, Math.min(pages - 1, want));
                sender.sendMessage("MATERIALS page=" + p + " pages=" + pages
                        + " total=" + names.size() + " "
                        + String.join(",",
                                names.subList(p * page,
                                        Math.min(names.size(),
                                                (p + 1) * page))));
            }
            // Arguments from index 4 are either options (sound=, fx=, sub=, dur=) or words joined
            // with spaces into the text. sub underscores become spaces, and dur is clamped to
            // 500..5000 ms with a default of 2000.
            case "announce" -> {
                if (a.length < 4) {
                    sender.sendMessage("ERR usage: ttblocks announce <player> <style> <TEXT> [sound=0|1] [fx=..] [from]");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(a[1]);
                if (target == null) {
                    sender.sendMessage("ERR no player " + a[1]);
                    return true;
                }
                boolean sound = true;
                String fx = "";
                String from = "";
                int dur = 2000;
                StringBuilder text = new StringBuilder();
                for (int i = 4; i < a.length; i++) {
                    if (a[i].startsWith("sound=")) {
                        sound = !"0".equals(a[i].substring(6));
                    } else if (a[i].startsWith("fx=")) {
                        fx = a[i].substring(3);
                    } else if (a[i].startsWith("sub=")) {
                        from = a[i].substring(4).replace('_', ' ');
                    } else if (a[i].startsWith("dur=")) {
                        try {
                            dur = Math.max(500, Math.min(5000,
                                            Integer.parseInt(a[i].substring(4))));
                        } catch (NumberFormatException ignored) {
                        }
                    } else {
                        text.append(text.length() > 0 ? " " : "").append(a[i]);
                    }
                }
                Announce.show(plugin, pack, target, a[2], a[3],
                        text.toString(), from, sound, dur);
                if (!fx.isEmpty()) {
                    Announce.actionFx(plugin, target, fx);
                }
                // The reply joins the planned lines with '|' and turns spaces into '_' so the
                // reply has no spaces. width is the widest planned line.
                StringBuilder lines = new StringBuilder();
                int width = 0;
                for (String[] ln : Announce.plan(a[2], a[3], text.toString(), from)) {
                    lines.append(lines.length() > 0 ? "|" : "")
                            .append(ln[1].replace(' ', '_'));
                    width = Math.max(width,
                            Announce.width(ln[1], Announce.small(ln[0])));
                }
                sender.sendMessage("ANNOUNCED lines=" + lines + " width=" + width
                        + " max=" + Announce.MAX_W + " pack=" + pack.state(target));
            }
            // The guard listeners check pack.enabled() on each event, so this also turns them on
            // or off.
            case "enable", "disable" -> {
                pack.setEnabled("enable".equals(a[0]));
                sender.sendMessage("BLOCKS enabled=" + (pack.enabled() ? 1 : 0));
            }
            // The player is optional; with no argument or an unknown name, pack.state receives
            // null. jobs counts only running jobs.
            case "status" -> {
                Player target = a.length > 1
                        ? Bukkit.getPlayerExact(a[1]) : null;
                sender.sendMessage("BLOCKS enabled=" + (pack.enabled() ? 1 : 0)
                        + " pack=" + pack.state(target)
                        + " jobs=" + running()
                        + " lucky=" + (lucky == null ? 0 : lucky.count())
                        + (pack.error().isEmpty() ? ""
                                : " pack_error=" + pack.error()
                                        .replace(' ', '_')));
            }
            // Unknown subcommands still return true, so no usage message is shown.
            default -> sender.sendMessage("ERR unknown: " + a[0]);
        }
        return true;
    }
}
