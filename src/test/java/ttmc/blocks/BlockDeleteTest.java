/*
 * Tests ttblocks delete, count, chunk, materials, job and status against a flat world. Replies are
 * read with a key=number regex, and blocks are checked by coordinates. The delete area is centred
 * on the player's block: size 16 at x=0 covers -8..7, and size 8 at block -16 covers -20..-13. The
 * jobs run over later ticks, hold chunk tickets while they run, leave bedrock and lucky blocks,
 * and only the most recent 20 stay in the job table.
 */
package ttmc.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import standin.StandinChunk;
import ttmc.PluginTest;

class BlockDeleteTest extends PluginTest {

    private static int num(String reply, String key) {
        // \b keeps a key such as id from matching inside a longer key that ends in id.
        Matcher m = Pattern.compile("\\b" + key + "=(-?\\d+)").matcher(reply);
        assertTrue(m.find(), reply);
        return Integer.parseInt(m.group(1));
    }

    private Material at(World w, int x, int y, int z) {
        return w.getBlockAt(x, y, z).getType();
    }

    /** Checks the type at each x,y,z triple. */
    private void expect(World w, Material m, int... xyz) {
        // The x coordinate is the assertion message, so a failing entry can be found.
        for (int i = 0; i < xyz.length; i += 3) assertEquals(m, at(w, xyz[i], xyz[i + 1], xyz[i + 2]), "" + xyz[i]);
    }

    private boolean tickets(World w, int cx, int cz) {
        return !((StandinChunk) w.getChunkAt(cx, cz)).getPluginChunkTickets().isEmpty();
    }

    @Test
    void deleteRemovesAndDewaterlogsAroundThePlayerKeepingProtectedAndLuckyBlocks() {
        CraftPlayer alice = server.join("Alice");
        World w = alice.getWorld();
        w.getBlockAt(2, 64, 2).setBlockData(Material.OAK_SLAB.createBlockData("[waterlogged=true]"));
        w.getBlockAt(3, 64, 3).setType(Material.OAK_SLAB);
        w.getBlockAt(1, 64, 1).setType(Material.WATER);
        w.getBlockAt(20, 64, 20).setBlockData(Material.OAK_SLAB.createBlockData("[waterlogged=true]"));
        // The reply's at= field gives the lucky block's position as x,y,z.
        String[] lucky = run("ttlucky spawn Alice").split("at=")[1].split(" ")[0].split(",");
        String reply = run("ttblocks delete Alice grass_block,dirt,water,yellow_stained_glass,,bedrock,diamond,nosuch");
        // Of the 1026 found, 1024 are the grass and the three dirt layers of the 256 columns,
        // which later show air at y 63 and 60 and stone at 59. Bedrock and yellow glass are
        // skipped without a mention, the empty entry between the commas is ignored, and only names
        // that are not deletable blocks appear as unknown. The area spans chunks -1 and 0 on each
        // axis, which makes 4 chunks.
        assertTrue(reply.matches("DELETE id=1 found=1026 world=world chunk=0,0 area=-8,-8\\.\\.7,7 size=16 chunks=4"
                + " scan_us=\\d+ done=\\d+ unknown=diamond,nosuch"), reply);
        server.tick(5);
        assertTrue(run("ttblocks job 1").matches("JOB id=1 state=done removed=1026 total=1026 ms=\\d+"));
        expect(w, Material.AIR, -8, 63, -8, 7, 60, 7, 1, 64, 1);
        // x=8 is one past the area's edge at 7.
        expect(w, Material.GRASS_BLOCK, 8, 63, 7);
        expect(w, Material.STONE, 0, 59, 0);
        expect(w, Material.BEDROCK, 0, -64, 0);
        assertEquals(Material.YELLOW_STAINED_GLASS, at(w, Integer.parseInt(lucky[0]),
                Integer.parseInt(lucky[1]), Integer.parseInt(lucky[2])));
        assertFalse(((Waterlogged) w.getBlockAt(2, 64, 2).getBlockData()).isWaterlogged());
        expect(w, Material.OAK_SLAB, 2, 64, 2, 3, 64, 3);
        // The slab at (20, 20) is outside the area, so it keeps its water.
        assertTrue(((Waterlogged) w.getBlockAt(20, 64, 20).getBlockData()).isWaterlogged());
        assertTrue(alice.getSounds().stream().anyMatch(h -> h.sound() == Sound.BLOCK_BEACON_DEACTIVATE));
        assertTrue(alice.getSounds().stream().anyMatch(h -> h.sound() == Sound.BLOCK_AMETHYST_CLUSTER_BREAK));
        // Tickets are released once the job is done.
        assertFalse(tickets(w, 0, 0) || tickets(w, -1, -1));
        // A requested type is removed even when waterlogged.
        reply = run("ttblocks delete Alice oak_slab,water size=8");
        assertEquals(2, num(reply, "found"));
        expect(w, Material.AIR, 2, 64, 2);
    }

    @Test
    void countChunkAndSmallDeleteAtNegativeCoordinates() {
        CraftPlayer alice = server.join("Alice");
        World w = alice.getWorld();
        alice.teleport(new Location(w, -15.5, 64, -15.5));
        assertEquals("CHUNK world=world cx=-1 cz=-1 x=-15.5 y=64.0 z=-15.5 env=normal dead=0",
                run("ttblocks chunk Alice"));
        assertEquals("ERR no player", run("ttblocks chunk Bob"));
        w.getBlockAt(-3, 64, -3).setBlockData(Material.OAK_SLAB.createBlockData("[waterlogged=true]"));
        // 1024 = 256 grass + 768 dirt in chunk -1,-1. waterlogged counts blocks that hold water
        // without being one of the listed types.
        assertEquals("COUNT n=1024 waterlogged=0 chunk=-1,-1 world=world", run("ttblocks count Alice grass_block,dirt"));
        assertEquals("COUNT n=0 waterlogged=1 chunk=-1,-1 world=world", run("ttblocks count Alice water"));
        // Size 8 around block -16 gives -20..-13, which touches chunks -2 and -1 on each axis.
        // fx=0 leaves out the sounds checked just below.
        String reply = run("ttblocks delete Alice grass_block size=8 fx=0");
        assertTrue(reply.matches("DELETE id=1 found=64 world=world chunk=-1,-1 area=-20,-20\\.\\.-13,-13 size=8"
                + " chunks=4 scan_us=\\d+ done=64"), reply);
        expect(w, Material.AIR, -20, 63, -20, -13, 63, -13, -17, 63, -16);
        expect(w, Material.GRASS_BLOCK, -21, 63, -20, -12, 63, -13, -16, 63, -12);
        assertTrue(alice.getSounds().isEmpty());
        // Chunk -2,-2 shares only x and z -20..-17 with the area, 4 × 4 = 16 columns, so 256 - 16
        // = 240 remain. Chunk -1,-2 is the same.
        assertEquals("COUNT n=240 waterlogged=0 chunk=-2,-2 world=world", run("ttblocks count Alice grass_block -2 -2"));
        assertEquals("COUNT n=240 waterlogged=0 chunk=-1,-2 world=world", run("ttblocks count Alice grass_block -1 -2"));
        assertEquals("ERR bad chunk", run("ttblocks count Alice stone x 0"));
    }

    @Test
    void materialsArePagedWithoutProtectedOrAirTypes() {
        String first = run("ttblocks materials");
        int total = num(first, "total"), pages = num(first, "pages");
        // 150 names per page, rounded up, so there are ceil(total / 150) pages.
        assertTrue(first.startsWith("MATERIALS page=0 ") && pages == (total + 149) / 150 && pages > 1, first);
        // A page that is not a number gives page 0.
        assertEquals(first, run("ttblocks materials x"));
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int p = 0; p < pages; p++) {
            // The fifth space-separated field of the reply is the comma-separated list of names.
            names.addAll(java.util.List.of(run("ttblocks materials " + p).split(" ")[4].split(",")));
            assertEquals(Math.min(150 * (p + 1), total), names.size());
        }
        // A page past the end gives the last page.
        assertEquals(num(run("ttblocks materials 999"), "page"), pages - 1);
        assertTrue(names.contains("stone") && names.contains("oak_slab"));
        for (String never : new String[] {"bedrock", "air", "cave_air", "barrier", "spawner", "diamond"}) {
            assertFalse(names.contains(never), never);
        }
    }

    @Test
    void requestsAreCheckedAndSizeBudgetAndJobTableAreBounded() {
        CraftPlayer alice = server.join("Alice");
        World w = alice.getWorld();
        assertEquals("ERR no player Bob", run("ttblocks delete Bob stone"));
        assertEquals("ERR no deletable block types in bedrock,air", run("ttblocks delete Alice bedrock,air"));
        assertEquals("ERR no deletable block types in nosuch,diamond", run("ttblocks delete Alice nosuch,diamond"));
        assertEquals("JOB unknown", run("ttblocks job"));
        assertEquals("JOB unknown", run("ttblocks job x"));
        // Size is at least 4, is 16 when it does not parse, and is at most 48.
        assertEquals(4, num(run("ttblocks delete Alice grass_block size=1 fx=0"), "size"));
        assertEquals(16, num(run("ttblocks delete Alice grass_block size=x fx=0"), "size"));
        String reply = run("ttblocks delete Alice grass_block size=100 fx=0");
        assertEquals(48, num(reply, "size"));
        // The earlier 4- and 16-wide deletes already cleared the middle 16 × 16, so 48² - 16² =
        // 2048 grass blocks remain.
        assertEquals(48 * 48 - 16 * 16, num(reply, "found"));
        server.tick(50);
        // These empty deletes use ids 4 to 20 and fill the job table.
        for (int i = 4; i <= 20; i++) {
            assertEquals(0, num(run("ttblocks delete Alice grass_block size=4 fx=0"), "found"));
        }
        reply = run("ttblocks delete Alice stone budget=0 fx=0");
        assertEquals(21, num(reply, "id"));
        // Default size 16 and 123 layers of stone, y -63 to 59, give 256 × 123 = 31488 blocks.
        assertEquals(16 * 16 * 123, num(reply, "found"));
        assertTrue(tickets(w, -1, -1) && tickets(w, 0, 0));
        assertTrue(run("ttblocks status").endsWith("jobs=1 lucky=0"));
        server.tick(5);
        // 1 ms per slice at least, not 64 blocks.
        assertTrue(num(run("ttblocks job 21"), "removed") > 6 * 64);
        // The oldest finished job is dropped once the table is past 20.
        assertEquals("JOB unknown", run("ttblocks job 1"));
        assertTrue(run("ttblocks job 2").startsWith("JOB id=2 state=done"));
        // Gives the budget-limited job at most 2000 ticks to finish.
        for (int i = 0; i < 2000 && !run("ttblocks job 21").contains("done"); i++) server.tick();
        assertTrue(run("ttblocks job 21").startsWith("JOB id=21 state=done removed=31488 total=31488"));
        assertFalse(tickets(w, -1, -1) || tickets(w, 0, 0));
        expect(w, Material.AIR, -8, -63, 7);
        // x=8 is outside the 16-wide area, so its stone stays.
        expect(w, Material.STONE, 8, 0, 0);
        expect(w, Material.BEDROCK, 0, -64, 0);
    }
}
