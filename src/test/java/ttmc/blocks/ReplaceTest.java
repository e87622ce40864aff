/*
 * Exercises block replacement jobs through console commands. A replace reply is a row of key=value
 * tokens read with field. rstatus and rjob report the queue and single jobs, and finish ticks
 * until nothing runs or waits, giving up after 2000 ticks. The tests follow chat jobs superseding
 * each other, premium jobs queueing and locking their columns, owed deep work filled only near a
 * player, material verdicts, kept blocks, grid alignment, queue limits and cancelling, and the
 * lock file saved under plugins/TTDragon.
 */
package ttmc.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.TurtleEgg;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import standin.StandinServer;
import ttmc.PluginTest;

class ReplaceTest extends PluginTest {

    /**
     * Looked up on every call, since restart replaces server.
     */
    private World world() { return server.getWorld("world"); }

    private Material at(int x, int y, int z) { return world().getBlockAt(x, y, z).getType(); }

    /** The value of "key=" in a reply. */
    static String field(String reply, String key) {
        // Returns the first token that starts with key followed by "=". For "id=1 area=-4,-4..3,3"
        // and key "area" it returns "-4,-4..3,3". If no token matches, the test fails with the
        // whole reply.
        for (String t : reply.split(" ")) if (t.startsWith(key + "=")) return t.substring(key.length() + 1);
        throw new AssertionError(key + " not in " + reply);
    }

    /** Ticks until nothing runs or waits. */
    private void finish() {
        // Checks the status once per tick; "running=-" with pending=0 means the queue is empty.
        for (int i = 0; i < 2000; i++) {
            String s = run("ttblocks rstatus");
            if (s.contains("running=- pending=0")) return;
            server.tick();
        }
        throw new AssertionError("replacement never finished");
    }

    /**
     * The new server uses the same directory, so the lock file and other saved files are read
     * back.
     */
    private void restart() {
        server.stop();
        server = StandinServer.start(dir);
        server.loadPlugin(getClass().getClassLoader());
    }

    /**
     * A small chat job fills in slices, and a newer chat job supersedes a chat job still running.
     */
    @Test
    void replacesInSlicesAndChatJobsSupersedeChatJobs() {
        server.join("Alice"); // at 0.5 64 0.5
        // Size 8 around x and z 0 gives -4..3, and depth 2 with nothing above covers y 63 down to
        // 62, so 8 × 8 × 2 = 128 blocks.
        String r = run("ttblocks replace Alice oak_leaves size=8 depth=2 above=0");
        assertEquals("1", field(r, "id"));
        assertEquals("-4,-4..3,3", field(r, "area"));
        assertEquals("63..62", field(r, "y"));
        assertEquals("128", field(r, "found"));
        finish();
        // The timing suffix is cut off because it differs between runs.
        assertEquals("RJOB id=1 state=done set=128 total=128", run("ttblocks rjob 1").replaceAll(" ms=.*", ""));
        assertEquals(Material.OAK_LEAVES, at(-4, 63, -4));
        assertEquals(Material.OAK_LEAVES, at(3, 62, 3));
        // Placed leaves are persistent.
        assertTrue(((Leaves) world().getBlockAt(0, 62, 0).getBlockData()).isPersistent());
        // Nothing below the depth or outside the area changes.
        assertEquals(Material.DIRT, at(0, 61, 0));
        assertEquals(Material.GRASS_BLOCK, at(4, 63, 0));

        // A budget of 1 makes this large job run over many ticks, so it is still running when the
        // next job arrives.
        r = run("ttblocks replace Alice oak_planks size=48 depth=24 budget=1");
        assertEquals("running", field(r, "state"));
        r = run("ttblocks replace Alice turtle_egg size=4 depth=1 above=0");
        // The new chat job supersedes the running chat job 2.
        assertEquals("2", field(r, "superseded"));
        assertTrue(run("ttblocks rjob 2").contains("state=superseded"));
        finish();
        // Turtle eggs are placed as clutches of 4.
        assertEquals(4, ((TurtleEgg) world().getBlockAt(-2, 63, -2).getBlockData()).getEggs());
        assertEquals("RJOB unknown", run("ttblocks rjob 9"));
    }

    /**
     * Premium jobs queue ahead of chat jobs and lock their columns. A later chat job skips those
     * columns, and the locks are saved and survive a restart.
     */
    @Test
    void giftsJumpAheadQueueAndLockTheirArea() throws Exception {
        CraftPlayer alice = server.join("Alice");
        // The first jobs run around x 100, away from the area used later.
        alice.teleport(new Location(world(), 100.5, 64, 0.5));
        run("ttblocks replace Alice oak_planks size=48 depth=24 budget=1");
        String r = run("ttblocks replace Alice glass size=48 depth=4 premium=1 budget=1");
        assertEquals("1", field(r, "superseded"));
        alice.teleport(new Location(world(), 0.5, 64, 0.5));
        // The second premium job waits behind the one running.
        r = run("ttblocks replace Alice sand size=8 depth=1 above=0 premium=1");
        assertEquals("pending", field(r, "state"));
        run("ttblocks replace Alice bricks size=16 depth=1 above=0");
        assertTrue(run("ttblocks rstatus").contains("running=2 pending=2"));
        finish();
        assertTrue(run("ttblocks rjob 2").contains("state=done"));
        // Size 48 around x 100 starts at x 76 and z -24, and depth 4 reaches y 60.
        assertEquals(Material.GLASS, at(76, 60, -24));
        assertEquals(Material.SAND, at(-4, 63, 3));
        // the chat job skips the 64 locked columns
        assertEquals(Material.BRICKS, at(-8, 63, 7));
        assertEquals(Material.BRICKS, at(-5, 63, 0));
        // The 16 × 16 chat area has 256 columns, of which the 64 under the 8 × 8 premium job are
        // locked.
        assertTrue(run("ttblocks rjob 4").contains("total=" + (256 - 64)));
        assertEquals("RLOCKS n=2", run("ttblocks rlocks"));

        restart();
        assertEquals("RLOCKS n=2", run("ttblocks rlocks"));
        Path file = dir.toPath().resolve("plugins/TTDragon/replace_locks.txt");
        // Each saved lock line starts with the world, the corner x and z, the size, then a comma
        // list of column values.
        assertTrue(Files.readString(file).startsWith("world 76 -24 48 63,63,"));
        assertEquals("RLOCKS n=0", run("ttblocks rlocks clear"));
        // Clearing the locks empties the file.
        assertEquals("", Files.readString(file));
    }

    /**
     * Depth all fills only 24 layers at first and owes the rest, which is filled in slices while a
     * player is near enough.
     */
    @Test
    void deepChatWorkIsOwedAndFilledWhileAPlayerIsNear() {
        CraftPlayer alice = server.join("Alice");
        // The first 24 layers cover y 63 to 40.
        String r = run("ttblocks replace Alice glass size=4 depth=all above=0");
        assertEquals("63..40", field(r, "y"));
        assertTrue(run("ttblocks rstatus").startsWith("RSTATUS owed=1 "));
        finish();
        assertEquals(Material.STONE, at(0, 39, 0));
        // Ten more ticks let the owed work continue down to y 16.
        server.tick(10);
        finish();
        assertEquals(Material.GLASS, at(0, 39, 0));
        assertEquals(Material.GLASS, at(0, 16, 0));
        assertEquals(Material.STONE, at(0, 15, 0));
        server.tick(40); // the player is too far above the rest
        assertEquals(Material.STONE, at(0, 15, 0));
        // With the player moved to y -40, the remaining layers down to y -63 get filled.
        alice.teleport(new Location(world(), 3.5, -40, 0.5));
        for (int i = 0; i < 20; i++) { server.tick(10); finish(); }
        assertEquals(Material.GLASS, at(0, -63, 0));
        assertTrue(run("ttblocks rstatus").startsWith("RSTATUS owed=0 "));
    }

    /**
     * Materials come in pages of 150 names; a page past the end shows the last page.
     */
    @Test
    void materialsPagesAndLocks() {
        String r = run("ttblocks rmaterials");
        int total = Integer.parseInt(field(r, "total")), pages = Integer.parseInt(field(r, "pages"));
        // This is ceiling division: 1000 names would give (1000 + 149) / 150 = 7 pages.
        assertEquals((total + 149) / 150, pages);
        assertTrue(r.startsWith("RMATERIALS page=0 ") && r.contains(" stone,"), r);
        r = run("ttblocks rmaterials 99");
        assertEquals(String.valueOf(pages - 1), field(r, "page"));
        // The last page holds the remainder, total minus 150 for each earlier page.
        assertEquals(total - 150 * (pages - 1), r.substring(r.lastIndexOf(' ') + 1).split(",").length);
        assertEquals("RLOCKS n=0", run("ttblocks rlocks"));
    }

    /**
     * Each material gets a verdict. Some are allowed only in premium jobs, and refused or unknown
     * input gets an error reply.
     */
    @Test
    void admissionVerdictsAndPremiumOnly() {
        server.join("Alice");
        // ok is 1 only when the verdict is "-".
        String[][] cases = { { "diamond", "not_a_block" }, { "nope", "not_a_block" }, { "bedrock", "protected" },
            { "cactus", "unsafe" }, { "oak_fence", "fall_through" }, { "torch", "needs_support" },
            { "oak_door", "needs_support" }, { "tall_grass", "two_blocks_tall" }, { "chest", "block_entity" },
            { "oak_trapdoor", "-" }, { "oak_stairs", "-" }, { "turtle_egg", "-" } };
        for (String[] c : cases)
            assertEquals("RCHECK ok=" + (c[1].equals("-") ? 1 : 0) + " premium=0 why=" + c[1], run("ttblocks rcheck " + c[0]), c[0]);
        // Lava is allowed but only for premium jobs.
        assertEquals("RCHECK ok=1 premium=1 why=-", run("ttblocks rcheck lava"));
        assertEquals("ERR not_allowed chest block_entity", run("ttblocks replace Alice chest"));
        // Material names are matched regardless of case.
        assertEquals("ERR premium_only lava", run("ttblocks replace Alice LAVA"));
        assertEquals("ERR premium_only air", run("ttblocks replace Alice air premium=0"));
        // A small premium air job finishes within the command itself.
        assertEquals("done", field(run("ttblocks replace Alice air size=4 depth=1 above=0 premium=1"), "state"));
        assertEquals(Material.AIR, at(-2, 63, 1));
        assertEquals("ERR no player Bob", run("ttblocks replace Bob stone"));
    }

    /**
     * Outside the End bedrock is replaced and only air in the player's body is kept. In the End
     * torches, the dragon egg and bedrock are left alone.
     */
    @Test
    void keepsInTheEndAndAirInPlayersBodies() {
        CraftPlayer alice = server.join("Alice");
        // With above=3 the range reaches y 66. The player's body blocks at y 64 and 65 stay air,
        // while the stone above them becomes obsidian.
        for (int y = 64; y <= 66; y++) world().getBlockAt(0, y, 0).setType(Material.STONE);
        world().getBlockAt(1, 64, 0).setType(Material.STONE);
        world().getBlockAt(-1, 64, -1).setType(Material.TORCH);
        world().getBlockAt(1, 63, 1).setType(Material.BEDROCK);
        run("ttblocks replace Alice obsidian size=4 depth=1 above=3");
        finish();
        assertEquals(Material.AIR, at(0, 64, 0));
        assertEquals(Material.AIR, at(0, 65, 0));
        assertEquals(Material.OBSIDIAN, at(0, 66, 0));
        assertEquals(Material.OBSIDIAN, at(1, 64, 0));
        assertEquals(Material.OBSIDIAN, at(0, 63, 0));
        assertEquals(Material.OBSIDIAN, at(-1, 64, -1));
        assertEquals(Material.OBSIDIAN, at(1, 63, 1)); // bedrock is kept only in the End

        // In the End the torch, the dragon egg and the bedrock are kept, while other blocks in the
        // range are still replaced.
        World end = server.getWorld("world_the_end");
        end.getBlockAt(-1, 60, -1).setType(Material.TORCH);
        end.getBlockAt(1, 60, 1).setType(Material.DRAGON_EGG);
        end.getBlockAt(1, 59, 0).setType(Material.BEDROCK);
        alice.teleport(new Location(end, 0.5, 60, 0.5));
        run("ttblocks replace Alice obsidian size=4 depth=2");
        finish();
        assertEquals(Material.TORCH, end.getBlockAt(-1, 60, -1).getType());
        assertEquals(Material.DRAGON_EGG, end.getBlockAt(1, 60, 1).getType());
        assertEquals(Material.BEDROCK, end.getBlockAt(1, 59, 0).getType());
        assertEquals(Material.OBSIDIAN, end.getBlockAt(-2, 58, 1).getType());
    }

    /**
     * With grid=1, areas snap to 16-block cells, also at negative coordinates.
     */
    @Test
    void gridAlignmentAtNegativeCoordinates() {
        CraftPlayer alice = server.join("Alice");
        alice.teleport(new Location(world(), -5.5, 64, -20.5));
        // The player stands at block x -6, z -21. Floor-dividing by 16 gives cell -1, -2, so the
        // area is x -16..-1, z -32..-17.
        assertEquals("-16,-32..-1,-17", field(run("ttblocks replace Alice glass grid=1 depth=1 above=0"), "area"));
        finish();
        assertEquals(Material.GLASS, at(-16, 63, -32));
        assertEquals(Material.GLASS, at(-1, 63, -17));
        assertEquals(Material.GRASS_BLOCK, at(0, 63, -17));
        assertEquals(Material.GRASS_BLOCK, at(-1, 63, -16));
        // Without a grid, the default size of 16 centres on the player: x -6-8..-6+7 = -14..1 and
        // z -29..-14.
        assertEquals("-14,-29..1,-14", field(run("ttblocks replace Alice glass depth=1 above=0"), "area"));
    }

    /**
     * Six premium jobs can wait, a seventh is cancelled, a new chat job supersedes the waiting
     * one, and rcancel clears everything, including a slice of owed work.
     */
    @Test
    void queueLimitsAndCancel() {
        CraftPlayer alice = server.join("Alice");
        alice.teleport(new Location(world(), 100.5, 64, 0.5));
        // This large premium job keeps running, so later jobs have to queue.
        run("ttblocks replace Alice glass size=48 depth=4 premium=1 budget=1");
        alice.teleport(new Location(world(), 0.5, 64, 0.5));
        for (int i = 0; i < 6; i++)
            assertEquals("pending", field(run("ttblocks replace Alice sand size=4 depth=1 premium=1"), "state"));
        // The seventh premium job finds the queue full.
        assertEquals("cancelled", field(run("ttblocks replace Alice sand size=4 depth=1 premium=1"), "state"));
        run("ttblocks replace Alice bricks size=4 depth=1");
        run("ttblocks replace Alice stone size=4 depth=1");
        // Job 9, the bricks job, is superseded by the stone job.
        assertTrue(run("ttblocks rjob 9").contains("state=superseded"));
        // Pending jobs: six premium and one chat.
        assertTrue(run("ttblocks rstatus").contains("running=1 pending=7"));
        // rcancel counts the running job and all 7 pending ones.
        assertEquals("RCANCEL n=8", run("ttblocks rcancel"));
        assertTrue(run("ttblocks rjob 2").contains("state=cancelled"));
        assertTrue(run("ttblocks rstatus").contains("running=- pending=0"));
        server.tick(5);
        assertEquals(Material.GRASS_BLOCK, at(0, 63, 0));
        // Cancelling while a slice of owed work runs leaves nothing owed. One tick of 4.1 s keeps
        // the mean tick over 40 ms, so slices get a quarter of their budget, and every block is
        // checked against 150 more bodies: the slice takes several ticks.
        String id = field(run("ttblocks replace Alice glass size=48 depth=all above=0"), "id");
        // 150 extra players make each block check slower.
        for (int i = 0; i < 150; i++) server.join("V" + i);
        // This task blocks the server for 4.1 s on its next tick.
        server.getScheduler().runTask(plugin, () -> {
            try { Thread.sleep(4100); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        });
        // The owed follow-up job takes the id after the chat job. The loop waits up to 40 ticks
        // for it to start running.
        String lazy = "running=" + (Integer.parseInt(id) + 1) + " ";
        for (int i = 0; i < 40 && !run("ttblocks rstatus").contains(lazy); i++) server.tick();
        // The two cancelled jobs are the chat job and its owed slice.
        assertEquals("RCANCEL n=2", run("ttblocks rcancel"));
        assertTrue(run("ttblocks rstatus").startsWith("RSTATUS owed=0 "));
    }

    /**
     * Malformed lines in the lock file are dropped when it is read. A later premium job refills
     * some cleared blocks inside a lock, and the file is rewritten with only valid locks.
     */
    @Test
    void lockFileIsReadBack() throws Exception {
        Path file = dir.toPath().resolve("plugins/TTDragon/replace_locks.txt");
        Files.writeString(file, "world 0 0 4 62,n,62,62\nworld_nether 0 0 4\nshort 1 2\n"
            + "world 10 10 four\nworld 20 20 4\n");
        // Only two of the five lines are kept, as the saved file later shows.
        assertEquals("RLOCKS n=2", run("ttblocks rlocks"));
        server.join("Alice");
        String r = run("ttblocks replace Alice glass size=8 depth=1 above=0");
        // Of the 8 × 8 area, 16 columns are locked, leaving 48 blocks to change at depth 1.
        assertEquals("16", field(r, "locked"));
        assertEquals("48", field(r, "found"));
        finish();
        assertEquals(Material.GRASS_BLOCK, at(0, 63, 0));
        for (int[] p : new int[][] { { 0, 63, 0 }, { 0, 62, 0 }, { 1, 63, 0 } }) world().getBlockAt(p[0], p[1], p[2]).setType(Material.AIR);
        // A premium job over the cleared blocks refills two of them; the checks below show which
        // ones.
        r = run("ttblocks replace Alice sand size=4 grid=1 depth=2 above=0 premium=1");
        assertEquals("2", field(r, "refilled"));
        finish();
        assertEquals(Material.AIR, at(0, 63, 0));
        assertEquals(Material.SAND, at(0, 62, 0));
        assertEquals(Material.SAND, at(1, 63, 0));
        String saved = Files.readString(file);
        // The saved lists now hold more column values than were read in, and only the two locks
        // remain.
        assertTrue(saved.contains("world 0 0 4 62,63,63,63,63,"), saved);
        assertTrue(saved.contains("world_nether 0 0 4 n,n,"), saved);
        assertEquals(2, saved.split("\n").length);
    }

    @Test
    void consumedWorldIsRefused() throws Exception {
        // Once the consumed-worlds file lists the overworld and the server restarts, replace
        // refuses to run there.
        Files.writeString(dir.toPath().resolve("plugins/TTDragon/blackhole_consumed.txt"), "world\n");
        restart();
        server.join("Alice");
        assertEquals("ERR consumed world", run("ttblocks replace Alice stone"));
    }
}
