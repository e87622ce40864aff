/*
 * Checks that ttnuke detonates at a player, supersedes ttblocks replace jobs that would compete
 * with it, and holds back the jobs it keeps until the blast work has finished.
 */
package ttmc.nuke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import ttmc.PluginTest;

class NukeTest extends PluginTest {

    /**
     * Pulls the set count out of the rjob reply. A reply without " set=" comes back whole.
     */
    private String set(int id) { return run("ttblocks rjob " + id).replaceAll(".* set=(\\d+) .*", "$1"); }

    @Test
    void detonationDropsTheChatJobAndReplacementWaitsWhileBusy() {
        CraftPlayer alice = server.join("Alice");
        World world = alice.getWorld();
        // Job 1 is a large replace with budget 1 and is still running when the nuke goes off, so
        // it is marked superseded.
        run("ttblocks replace Alice oak_planks size=48 depth=24 budget=1");
        assertEquals("NUKE detonated world=world power=4.0", run("ttnuke Alice 4"));
        assertTrue(run("ttblocks rjob 1").contains("state=superseded"));
        assertEquals("NUKE busy=1", run("ttnuke status"));
        server.tick();
        // One tick later the block at 0, 60, 0 is cleared down to stone at 59, and busy drops to 0
        // within 8 more ticks.
        assertEquals(Material.AIR, world.getBlockAt(0, 60, 0).getType());
        assertEquals(Material.STONE, world.getBlockAt(0, 59, 0).getType());
        server.tick(8);
        assertEquals("NUKE busy=0", run("ttnuke status"));

        // Job 2 is premium and job 3 is not. Only job 3 is superseded. Job 2 sets no blocks during
        // the 8 blast ticks and then runs to done.
        run("ttblocks replace Alice glass size=48 depth=4 premium=1 budget=1");
        run("ttblocks replace Alice sand size=4");
        run("ttnuke Alice 2");
        assertTrue(run("ttblocks rjob 3").contains("state=superseded"));
        String before = set(2);
        server.tick(8);
        assertEquals(before, set(2));
        assertTrue(run("ttblocks rjob 2").contains("state=running"));
        for (int i = 0; i < 400 && !run("ttblocks rjob 2").contains("state=done"); i++) server.tick();
        assertEquals("NUKE busy=0", run("ttnuke status"));
        assertEquals(Material.GLASS, world.getBlockAt(20, 60, 20).getType());
        // A negative power is refused with the usage line.
        assertEquals("ERR usage: ttnuke <player> [power] | status", run("ttnuke Alice -1"));
    }
}
