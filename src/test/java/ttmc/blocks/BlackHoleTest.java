/*
 * Drives the black-hole feature through ttblocks console commands. A test starts a hole at a
 * player, ticks the server until the status reports done, then checks the removed blocks, the
 * player's locked spectator camera, the forget-chunk packets on the player's connection, and the
 * line saved in blackhole_consumed.txt. restart() brings up a new server in the same folder, so
 * saved holes are read back and players are locked again on join. The tests also cover release and
 * relock, clearing, radius clamping, refusal when busy or consumed, reading the store, and
 * unloading a world during a run.
 */
package ttmc.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.level.ChunkPos;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandinChunk;
import standin.StandinServer;
import ttmc.PluginTest;

class BlackHoleTest extends PluginTest {

    /** Stops the server and starts a new one in the same folder; returns the plug-in. */
    JavaPlugin restart() {
        server.stop();
        server = StandinServer.start(dir);
        // The plug-in is loaded the same way PluginTest does it, and the instance is returned
        // because the inherited plugin field still points at the stopped server's instance.
        JavaPlugin plugin = server.loadPlugin(getClass().getClassLoader());
        server.tick(40); // the lock of players online at enable has run
        return plugin;
    }

    File store() { return new File(dir, "plugins/TTDragon/blackhole_consumed.txt"); }

    String status(String who) { return run("ttblocks bhstatus " + who); }

    /** Runs the show of a started hole to its end and the rest until it is cleared. */
    void untilDone() {
        // The limit is 20 s of real time, so a run that never finishes fails with its last status
        // instead of hanging the build.
        long deadline = System.currentTimeMillis() + 20_000;
        // The spaces around state=done keep it from matching a longer state name; the empty name
        // asks for the global status.
        while (!status("").contains(" state=done ")) {
            assertTrue(System.currentTimeMillis() < deadline, status(""));
            server.tick();
        }
    }

    /** The camera the player spectates, when it is one of the black hole's. */
    ItemDisplay camera(CraftPlayer p) {
        assertEquals(GameMode.SPECTATOR, p.getGameMode());
        Entity cam = p.getSpectatorTarget();
        // Requires a valid ItemDisplay with the ttbh tag, so losing the camera or spectating some
        // other entity both fail, with the target shown as the message.
        assertTrue(cam instanceof ItemDisplay && cam.isValid() && cam.getScoreboardTags().contains("ttbh"), "" + cam);
        return (ItemDisplay) cam;
    }

    List<ChunkPos> forgot(CraftPlayer p) {
        // Collects every chunk the server told this client to drop; distinct() counts a chunk
        // forgotten twice only once.
        return p.getHandle().connection.sent.stream().filter(k -> k instanceof ClientboundForgetLevelChunkPacket)
                .map(k -> ((ClientboundForgetLevelChunkPacket) k).pos()).distinct().toList();
    }

    boolean hidden(String who, Location l) {
        // Only the block x and z are sent, so the Location's y and world do not matter and may be
        // null.
        return run("ttblocks bhcheck " + who + " " + l.getBlockX() + " " + l.getBlockZ()).equals("BHCHECK hidden=1");
    }

    /**
     * The shift floors toward negative infinity: block -15 is in chunk -1 and block 15 is in chunk
     * 0.
     */
    ChunkPos chunk(Location l) { return new ChunkPos(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Test
    void showConsumesTheCircleAndLocksItsPlayerAcrossARestart() throws Exception {
        server.tick(40);
        CraftPlayer alice = server.join("Alice");
        alice.setSendViewDistance(1); // chunks -1..1 loaded
        CraftPlayer bob = server.join("Bob"), carol = server.join("Carol");
        // The nether belongs to the same group as world, so Carol is expected to be locked when
        // the show ends, even though she is not at the hole.
        carol.teleport(server.getWorld("world_nether").getSpawnLocation());
        server.tick(20);
        // Alice stands at spawn, so the hole is centred at x=0, z=0 over ground y=64.
        assertTrue(run("ttblocks blackhole Alice radius=32")
                .startsWith("BLACKHOLE started id=1 world=world radius=32 x=0 y=64 z=0 chunks="));
        ItemDisplay cam = camera(alice);
        World w = alice.getWorld();
        server.tick(100);
        assertTrue(status("Alice").startsWith("BHSTATUS id=1 state=consuming t=100 "), status("Alice"));
        // night from the end of the forming (t = 40) on
        assertEquals(18000 + 61, w.getTime());
        assertFalse(w.hasStorm());
        untilDone();
        String st = status("Alice");
        // Pulls the total out of the status; removed must equal it, which means every block the
        // run planned was actually removed.
        String total = st.replaceAll(".* total=(\\d+) .*", "$1");
        assertTrue(st.contains(" removed=" + total + " ") && Integer.parseInt(total) > 0, st);
        assertTrue(st.contains(" consumed=1 groups=world void=1 "), st);
        // inside the radius down to a bowl (the shaft to the bottom), beyond it untouched
        assertEquals(Material.AIR, w.getBlockAt(0, -64, 0).getType());
        // The column at (20, 20) is about 28.3 blocks from the centre, inside radius 32, so its
        // surface is gone but stone remains at y=0: the cut is a bowl. (31, 31) is about 43.8
        // blocks away, outside the radius, so it keeps its grass.
        assertEquals(Material.AIR, w.getBlockAt(20, 63, 20).getType());
        assertEquals(Material.STONE, w.getBlockAt(20, 0, 20).getType());
        assertEquals(Material.GRASS_BLOCK, w.getBlockAt(31, 63, 31).getType());
        // the run's camera is handed over to the after-view, and the player cannot leave it
        assertSame(cam, camera(alice));
        assertFalse(alice.stopSpectating());
        assertSame(cam, alice.getSpectatorTarget());
        assertTrue(forgot(alice).size() > 300);
        assertFalse(forgot(alice).contains(chunk(cam.getLocation())));
        // the kept corridor runs from the camera through the hole and is cleared to the bottom
        Location hole = new Location(w, 0.5, 90, 0.5);
        // Y is zeroed before normalising, so this is the flat unit direction from the camera
        // toward the hole.
        org.bukkit.util.Vector dir = hole.toVector().subtract(cam.getLocation().toVector()).setY(0).normalize();
        // Continues 28 blocks past the hole along the same line, which puts it inside both the
        // radius and the kept corridor.
        Location far = hole.clone().add(dir.clone().multiply(28));
        // (z, -x) turns the direction by 90 degrees, so this point is 28 blocks to the side,
        // inside the radius but off the corridor.
        Location side = hole.clone().add(dir.getZ() * 28, 0, -dir.getX() * 28);
        assertFalse(hidden("Alice", cam.getLocation()) || hidden("Alice", hole) || hidden("Alice", far));
        assertTrue(hidden("Alice", side));
        assertFalse(forgot(alice).contains(chunk(far)));
        assertTrue(forgot(alice).contains(chunk(side)));
        assertEquals(Material.AIR, w.getBlockAt(far.getBlockX(), -64, far.getBlockZ()).getType());
        // The side column was cleared at the surface but not down through the bedrock; only the
        // corridor and the shaft reach the bottom.
        assertEquals(Material.BEDROCK, w.getBlockAt(side.getBlockX(), -64, side.getBlockZ()).getType());
        assertEquals(Material.AIR, w.getBlockAt(side.getBlockX(), 63, side.getBlockZ()).getType());
        // the others in the group, the nether too, are locked when the show ends; a quit frees at once
        ItemDisplay bobCam = camera(bob);
        camera(carol);
        assertFalse(forgot(carol).isEmpty());
        server.quit("Bob");
        assertFalse(bobCam.isValid());
        // The saved line lists the group, the world, the hole at 0.50 90.00 0.50, the ground at
        // 64.00, radius 32 and an angle to four decimals. Here 90 = 64 + max(26, 0.47 × 32 =
        // 15.04).
        assertTrue(Files.readString(store().toPath())
                .matches("world world 0\\.50 90\\.00 0\\.50 64\\.00 32 -?\\d+\\.\\d{4}\n"));

        restart();
        alice = server.join("Alice");
        server.tick(10);
        camera(alice);
        // A consumed group refuses a new hole, even after a restart.
        assertEquals("BLACKHOLE consumed world=world", run("ttblocks blackhole Alice"));
        assertTrue(forgot(alice).size() > 300);
    }

    @Test
    void lookersAreLockedReleasedRelockedAndFreedByClear() throws Exception {
        Files.createDirectories(store().getParentFile().toPath());
        // The store holds only the group name world, with none of the other fields. After the
        // restart Bob is locked on join, and bhclear later empties the file.
        Files.writeString(store().toPath(), "world\n");
        JavaPlugin plugin = restart();
        World other = server.createWorld(new WorldCreator("ttw_a"));
        CraftPlayer carol = server.join("Carol");
        carol.teleport(other.getSpawnLocation());
        CraftPlayer bob = server.join("Bob");
        server.tick(10);
        ItemDisplay cam = camera(bob);
        assertTrue(status("Bob").contains(" consumed=1 groups=world void=1 "), status("Bob"));
        assertFalse(bob.stopSpectating());
        // (100, 100) lies away from the camera's corridor.
        assertTrue(hidden("Bob", new Location(null, 100, 0, 100)));
        assertFalse(hidden("Bob", cam.getLocation()));
        assertFalse(forgot(bob).contains(chunk(cam.getLocation())));
        // chunks sent later are forgotten again
        bob.setSendViewDistance(16);
        server.tick();
        // Once the view distance goes up to 16, the chunk 16 east of Bob gets sent and must be
        // forgotten again.
        assertTrue(forgot(bob).contains(new ChunkPos((bob.getLocation().getBlockX() >> 4) + 16, bob.getLocation().getBlockZ() >> 4)));

        // a release frees the view until it expires; a lock takes it back at once
        assertEquals("BHRELEASE ok", run("ttblocks bhrelease Bob"));
        assertNull(bob.getSpectatorTarget());
        server.tick(20);
        assertNull(bob.getSpectatorTarget());
        Object o = plugin;
        // Follows the plug-in's fields deleter, blackHole and released to reach the map from
        // player to release expiry time in milliseconds.
        for (String f : new String[] {"deleter", "blackHole", "released"}) {
            Field fd = o.getClass().getDeclaredField(f);
            fd.setAccessible(true);
            o = fd.get(o);
        }
        @SuppressWarnings("unchecked")
        Map<UUID, Long> released = (Map<UUID, Long>) o;
        // Moving the expiry 1 ms into the past makes the release lapse, so the next ticks lock Bob
        // again.
        released.put(bob.getUniqueId(), System.currentTimeMillis() - 1);
        server.tick(2);
        camera(bob);
        assertEquals("BHRELEASE ok", run("ttblocks bhrelease Bob"));
        assertEquals("BHLOCK ok", run("ttblocks bhlock Bob"));
        camera(bob);
        assertFalse(bob.stopSpectating());

        // changing into the consumed world locks, leaving it frees
        carol.teleport(server.getWorld("world").getSpawnLocation());
        server.tick(5);
        camera(carol);
        carol.teleport(other.getSpawnLocation());
        assertNull(carol.getSpectatorTarget());
        server.tick(5);
        assertEquals(GameMode.SURVIVAL, carol.getGameMode());
        // Carol's status is read for her current world, ttw_a, which has no group.
        assertTrue(status("Carol").contains(" consumed=0 groups=world void=0 "), status("Carol"));

        // The end belongs to the world group, so clearing by world_the_end clears that one group
        // and frees Bob.
        assertEquals("BHCLEAR n=1", run("ttblocks bhclear world_the_end"));
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertNull(bob.getSpectatorTarget());
        assertTrue(status("Bob").contains(" consumed=0 groups=- void=0 "), status("Bob"));
        assertEquals("", Files.readString(store().toPath()));
    }

    @Test
    void radiusIsClampedAndBusyOrConsumedGroupsAreRefused() {
        server.tick(40);
        CraftPlayer alice = server.join("Alice");
        alice.setSendViewDistance(0);
        server.tick(10);
        assertEquals("ERR no player Zed", run("ttblocks blackhole Zed"));
        // Each row gives a requested radius and the expected result: 5 is raised to 32, 500 is cut
        // to 96, and text that does not parse gives 64.
        for (String[] c : new String[][] {{"5", "32"}, {"500", "96"}, {"abc", "64"}}) {
            assertTrue(run("ttblocks blackhole Alice radius=" + c[0]).contains(" radius=" + c[1] + " "), c[0]);
            assertTrue(run("ttblocks blackhole Alice").startsWith("BLACKHOLE busy id="));
            untilDone();
            // The group has to be cleared before the next row, or the start would be refused as
            // consumed.
            assertEquals("BHCLEAR n=1", run("ttblocks bhclear all"));
        }
        // the nether and the end belong to their overworld's group
        CraftPlayer bob = server.join("Bob");
        bob.setSendViewDistance(0);
        server.tick(10);
        bob.teleport(server.getWorld("world_nether").getSpawnLocation());
        // The ids keep counting after a clear: the loop used 1 to 3, so this run is 4.
        assertTrue(run("ttblocks blackhole Bob").startsWith("BLACKHOLE started id=4 world=world_nether "));
        untilDone();
        assertEquals("BLACKHOLE consumed world=world", run("ttblocks blackhole Alice"));
        // ttw_a has no consumed group, so nothing is cleared.
        assertEquals("BHCLEAR n=0", run("ttblocks bhclear ttw_a"));
        assertEquals("BHCLEAR n=1", run("ttblocks bhclear world"));
    }

    @Test
    void storedHoleLineIsReadBackAndVanishedGroupsDropped() throws Exception {
        Files.createDirectories(store().getParentFile().toPath());
        // The first line names a world that does not exist. It is dropped on load and the file is
        // rewritten with only the second line.
        Files.writeString(store().toPath(), "ttw_gone ttw_gone 1.00 2.00 3.00 4.00 32 0.0000\n"
                + "world world 100.50 90.00 -40.50 64.00 50 1.5708\n");
        restart();
        assertEquals("world world 100.50 90.00 -40.50 64.00 50 1.5708\n", Files.readString(store().toPath()));
        CraftPlayer alice = server.join("Alice");
        server.tick(10);
        Location cam = camera(alice).getLocation();
        // the hole floats max(26, 0.47 radius) over the stored ground; the camera sits 0.7 radius away
        assertEquals(1, alice.getWorld().getEntitiesByClass(TextDisplay.class).stream()
                .filter(t -> t.getLocation().distance(new Location(alice.getWorld(), 100.5, 90, -40.5)) < 0.01).count());
        // With radius 50, 0.47 × 50 = 23.5 < 26, so the hole is at 64 + 26 = 90. The camera is 0.7
        // × 50 = 35 blocks away at angle 1.5708, which gives x = 100.5 and z = -40.5 + 35 = -5.5.
        assertEquals(100.5, cam.getX(), 0.5);
        assertEquals(-5.5, cam.getZ(), 0.5);
        assertEquals(94, cam.getY(), 0.1);
        // (100, -80) lies past the hole on the line from the camera, so it is in the corridor;
        // (140, -40) is off to the side, so it is hidden.
        assertFalse(hidden("Alice", new Location(null, 100, 0, -80)));
        assertTrue(hidden("Alice", new Location(null, 140, 0, -40)));
    }

    @Test
    void worldUnloadDuringARunDropsTheRun() {
        server.tick(40);
        World other = server.createWorld(new WorldCreator("ttw_a"));
        CraftPlayer alice = server.join("Alice");
        alice.teleport(other.getSpawnLocation());
        server.tick(20);
        assertTrue(run("ttblocks blackhole Alice").startsWith("BLACKHOLE started id=1 world=ttw_a "));
        StandinChunk spawn = (StandinChunk) other.getChunkAt(0, 0);
        // While the run is going, the plug-in holds tickets on the hole's chunks, and unloading
        // the world has to release them.
        assertFalse(spawn.getPluginChunkTickets().isEmpty());
        server.tick(60);
        alice.teleport(server.getWorld("world").getSpawnLocation());
        server.tick(5);
        assertTrue(server.unloadWorld(other, false));
        assertTrue(spawn.getPluginChunkTickets().isEmpty());
        server.tick(5);
        // The dropped run leaves the status at idle, and the next start gets id 2.
        assertTrue(status("Alice").startsWith("BHSTATUS id=0 state=idle "), status("Alice"));
        assertTrue(run("ttblocks blackhole Alice").startsWith("BLACKHOLE started id=2 world=world "));
    }
}
