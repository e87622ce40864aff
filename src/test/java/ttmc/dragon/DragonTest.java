/*
 * Tests the handling of ender dragons tagged "ttlive" outside the End. The fight origin is centred
 * on a chosen player, three rings of path nodes are laid around it, hovering is turned into
 * circling, and a boss bar is shown to nearby players. Dragons without the tag and dragons in the
 * End get none of this. It also covers the break-blocks option, guardian removal, the
 * resource-pack HTTP server and debug logging. restart() rewrites config.yml and boots a fresh
 * server on the same directory, which is how each option is switched on.
 */
package ttmc.dragon;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Node;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.craftbukkit.entity.CraftEnderDragon;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EnderDragon.Phase;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

import standin.StandinServer;
import ttmc.PluginTest;
import standin.StandinWorld;

class DragonTest extends PluginTest {

    /**
     * The tag is set in the spawn callback, so it is already there when the plugin first sees the
     * dragon.
     */
    private CraftEnderDragon dragon(String world, double x, double y, double z, String tag) {
        World w = server.getWorld(world);
        return (CraftEnderDragon) w.spawn(new Location(w, x, y, z), EnderDragon.class, e -> e.addScoreboardTag(tag));
    }

    private CraftPlayer at(String name, double x, double y, double z) {
        CraftPlayer p = server.join(name);
        p.teleport(new Location(server.getWorld("world"), x, y, z));
        return p;
    }

    /**
     * Only bars titled "Ender Dragon" count, so any other bars on the server do not affect these
     * checks.
     */
    private List<BossBar> bars() {
        return server.getBossBars().stream().filter(b -> b.getTitle().equals("Ender Dragon")).toList();
    }

    /**
     * The fight origin is the point the plugin recentres, so tests compare it to the expected
     * player block.
     */
    private BlockPos origin(CraftEnderDragon d) {
        return d.getHandle().getFightOrigin();
    }

    /**
     * Stops the server before the file is rewritten, then replaces the server field. World and
     * entity references taken earlier belong to the old server and must be fetched again.
     */
    private void restart(String config) throws Exception {
        server.stop();
        Files.writeString(new File(dir, "plugins/TTDragon/config.yml").toPath(), config);
        server = StandinServer.start(dir);
        server.loadPlugin(getClass().getClassLoader());
    }

    @Test
    void disableEmptiesTheDragonBarsAndStopsThePackServer() {
        CraftPlayer alice = server.join("Alice");
        dragon("world", 0.5, 100, 0.5, "ttlive");
        server.tick(20);
        assertEquals(List.of(alice), bars().get(0).getPlayers());
        String url = server.getLog().stream().filter(l -> l.contains("pack ready")).findFirst().orElseThrow()
                .replaceAll(".*(http://\\S+).*", "$1");
        assertDoesNotThrow(() -> URI.create(url).toURL().openStream().close());
        server.stop();
        assertTrue(bars().get(0).getPlayers().isEmpty());
        // The same URL fails with an IOException after stop, so disabling the plugin closes the
        // pack server.
        assertThrows(java.io.IOException.class, () -> URI.create(url).toURL().openStream().close());
    }

    @Test
    void aTaggedDragonOutsideTheEndFliesRingsAroundTheNearestPlayer() {
        CraftPlayer alice = server.join("Alice");
        CraftEnderDragon d = dragon("world", 0.5, 100, 0.5, "ttlive");
        // The untagged dragon and the tagged one in the End get no bar, so exactly one bar exists.
        dragon("world", 0.5, 100, 0.5, "other");
        dragon("world_the_end", 0.5, 100, 0.5, "ttlive");
        d.setPhase(Phase.HOVER);
        server.tick(20);
        assertEquals(1, bars().size());
        BossBar bar = bars().get(0);
        assertEquals(List.of(alice), bar.getPlayers());
        // Alice stands at her spawn, block (0, 64, 0); the podium is moved to the same point.
        assertEquals(new BlockPos(0, 64, 0), origin(d));
        assertEquals(origin(d), d.getHandle().getPodium());
        Node[] nodes = d.getHandle().getNodes();
        // With the origin at 0, 0, hypot(x, z) is the ring radius. Nodes 0 to 11 lie at radius 36
        // and y 76, nodes 12 to 19 at radius 24, and nodes 20 to 23 at radius 12, with the last
        // twelve at y 79. The 1.5 tolerance allows for rounding to block coordinates.
        for (int i = 0; i < 24; i++) {
            int radius = i < 12 ? 36 : i < 20 ? 24 : 12;
            assertEquals(radius, Math.hypot(nodes[i].x, nodes[i].z), 1.5, "node " + i);
            assertEquals(i < 12 ? 76 : 79, nodes[i].y, "node " + i);
        }
        assertEquals(Phase.CIRCLING, d.getPhase());
        d.setPhase(Phase.HOVER);
        server.tick(5);
        assertEquals(Phase.CIRCLING, d.getPhase());
        // Strafing is left alone for 200 ticks, but by 420 ticks it has been turned back to
        // circling.
        d.setPhase(Phase.STRAFING);
        server.tick(200);
        assertEquals(Phase.STRAFING, d.getPhase());
        server.tick(220);
        assertEquals(Phase.CIRCLING, d.getPhase());
        // Fifty damage taken from the dragon's 200 maximum health leaves (200 - 50) / 200 = 0.75
        // on the bar.
        d.damage(50);
        server.tick(5);
        assertEquals(0.75, bar.getProgress(), 1e-9);

        alice.teleport(new Location(alice.getWorld(), 300.5, 64, 0.5));
        server.tick(5);
        // Three hundred blocks away, the dragon is moved to 30 blocks above Alice (64 + 30 = 94),
        // and the origin follows her block.
        assertEquals(new Location(alice.getWorld(), 300.5, 94, 0.5), d.getLocation());
        assertEquals(new BlockPos(300, 64, 0), origin(d));

        server.tick(5);
        assertEquals(List.of(alice), bar.getPlayers());
        // At zero health the bar's player list is emptied.
        d.setHealth(0);
        server.tick(5);
        assertTrue(bar.getPlayers().isEmpty());
    }

    @Test
    void aDyingDragonLosesItsBarAndIsNotStartedAgain() {
        server.join("Alice");
        CraftEnderDragon d = dragon("world", 0.5, 100, 0.5, "ttlive");
        server.tick(20);
        d.setHealth(1);
        // A dying dragon keeps the DYING phase instead of being set back to circling, and its bar
        // is cleared.
        d.setPhase(Phase.DYING);
        server.tick(20);
        assertEquals(Phase.DYING, d.getPhase());
        assertTrue(bars().stream().allMatch(b -> b.getPlayers().isEmpty()));
    }

    @Test
    void nodeHeightsFollowTerrainSeaLevelAndAnUndergroundPlayer() {
        World w = server.getWorld("world");
        // A stone column at x 36, from y 64 to 89, lies under node 0. Node 0 is raised to 95 while
        // its neighbour stays at 73. Alice stands underground at y 20, and the origin lands at y
        // 21.
        for (int y = 64; y < 90; y++) w.getBlockAt(36, y, 0).setType(Material.STONE);
        at("Alice", 0.5, 20, 0.5);
        CraftEnderDragon d = dragon("world", 0.5, 100, 0.5, "ttlive");
        server.tick(20);
        assertEquals(new BlockPos(0, 21, 0), origin(d));
        Node[] nodes = d.getHandle().getNodes();
        assertEquals(new Node(36, 95, 0), nodes[0]);
        assertEquals(73, nodes[1].y);
        assertEquals(79, nodes[20].y);
    }

    @Test
    void recentresOnlyPastTheRecenterDistanceOrOnANewTarget() {
        CraftPlayer alice = server.join("Alice");
        CraftEnderDragon d = dragon("world", 0.5, 100, 0.5, "ttlive");
        server.tick(20);
        // From 0.5 to 16.5 is 16 blocks, which keeps the origin; 17 blocks moves it. The recenter
        // distance therefore lies between the two.
        alice.teleport(new Location(alice.getWorld(), 16.5, 64, 0.5));
        server.tick(5);
        assertEquals(new BlockPos(0, 64, 0), origin(d));
        alice.teleport(new Location(alice.getWorld(), 17.5, 64, 0.5));
        server.tick(5);
        assertEquals(new BlockPos(17, 64, 0), origin(d));
        // Node 0 sits 36 blocks east of the new origin.
        assertEquals(17 + 36, d.getHandle().getNodes()[0].x);

        CraftPlayer bob = at("Bob", 2.5, 64, 5.5);
        bob.setGameMode(GameMode.CREATIVE);
        server.tick(5);
        // Bob is nearer but in creative, so survival Alice stays the target.
        assertEquals(new BlockPos(17, 64, 0), origin(d), "a creative player is not picked over a survival one");
        alice.setGameMode(GameMode.SPECTATOR);
        server.tick(5);
        // With Alice a spectator, nobody is in survival, so the nearest player, Bob, is picked.
        // His block is (2, 64, 5).
        assertEquals(new BlockPos(2, 64, 5), origin(d), "nobody awake: the nearest is picked");
    }

    @Test
    void theBarShowsPlayersWithin256BlocksInTheDragonsWorld() {
        CraftPlayer alice = server.join("Alice");
        CraftPlayer bob = at("Bob", 300.5, 64, 0.5);
        dragon("world", 0.5, 100, 0.5, "ttlive");
        // Bob at 300 blocks is outside the bar's 256-block reach.
        server.tick(20);
        BossBar bar = bars().get(0);
        assertEquals(List.of(alice), bar.getPlayers());
        bob.teleport(new Location(bob.getWorld(), 200.5, 64, 0.5));
        server.tick(5);
        assertEquals(List.of(alice, bob), bar.getPlayers());
        // Bob leaves for the Nether and Alice quits, so no player in the dragon's world remains on
        // the bar.
        bob.teleport(new Location(server.getWorld("world_nether"), 0.5, 70, 0.5));
        server.quit("Alice");
        server.tick(5);
        assertTrue(bar.getPlayers().isEmpty());
    }

    @Test
    void ourDragonsBreakBlocksOnlyWithBreakBlocks() throws Exception {
        StandinWorld w = (StandinWorld) server.getWorld("world");
        CraftEnderDragon ours = dragon("world", 0.5, 64, 0.5, "ttlive");
        CraftEnderDragon other = dragon("world", 20.5, 64, 0.5, "other");
        // Both explosions ask to break blocks. Ours leaves the grass under it, while the untagged
        // dragon clears the block at x 20.
        w.explode(ours, ours.getLocation(), 3, false, true);
        w.explode(other, other.getLocation(), 3, false, true);
        assertEquals(Material.GRASS_BLOCK, w.getBlockAt(0, 63, 0).getType());
        assertEquals(Material.AIR, w.getBlockAt(20, 63, 0).getType());

        restart("break-blocks: true\n");
        w = (StandinWorld) server.getWorld("world");
        ours = dragon("world", 0.5, 64, 0.5, "ttlive");
        w.explode(ours, ours.getLocation(), 3, false, true);
        // With break-blocks true, our dragon's explosion clears the block as well.
        assertEquals(Material.AIR, w.getBlockAt(0, 63, 0).getType());
    }

    @Test
    void guardiansAreRemovedAtStartAndWhenTheirChunkLoads() {
        World w = server.getWorld("world");
        Zombie early = w.spawn(new Location(w, 5, 64, 5), Zombie.class, e -> e.addScoreboardTag("ttguardian"));
        Zombie kept = w.spawn(new Location(w, 6, 64, 5), Zombie.class);
        // A "ttguardian" entity survives 39 ticks and is removed on tick 40. The untagged zombie
        // is kept.
        server.tick(39);
        assertTrue(early.isValid());
        server.tick(1);
        assertFalse(early.isValid());
        assertTrue(kept.isValid());
        // Spawned after the start-up sweep, far from any player, this guardian survives ticks.
        // Loading its chunk (5000 >> 4 = 312) is what removes it.
        Zombie late = w.spawn(new Location(w, 5000, 64, 5), Zombie.class, e -> e.addScoreboardTag("ttguardian"));
        server.tick(5);
        assertTrue(late.isValid());
        w.getChunkAt(5000 >> 4, 0);
        assertFalse(late.isValid());
    }

    @Test
    void debugLogsTheDragonsWork() throws Exception {
        CraftPlayer alice = server.join("Alice");
        CraftEnderDragon d = dragon("world", 0.5, 100, 0.5, "ttlive");
        server.tick(20);
        alice.damage(1, d);
        // Without debug, even a hit from the dragon logs no TTDRAGON line.
        assertTrue(server.getLog().stream().noneMatch(l -> l.contains("TTDRAGON")));

        restart("debug: true\n");
        alice = server.join("Alice");
        d = dragon("world", 0.5, 100, 0.5, "ttlive");
        World w = server.getWorld("world");
        Warden warden = w.spawn(new Location(w, 9, 64, 0), Warden.class, e -> e.addScoreboardTag("ttlive"));
        server.tick(20);
        alice.damage(1, d);
        String id = d.getUniqueId().toString();
        List<String> log = server.getLog();
        assertTrue(log.contains("[TTDragon] TTDRAGON started " + id), log::toString);
        // Recenter lines show the first eight characters of the UUID and the origin block. The
        // first placement is marked "(forced)".
        assertTrue(log.contains("[TTDragon] TTDRAGON recenter " + id.substring(0, 8) + " on Alice at 0, 64, 0 (forced)"));
        assertTrue(log.contains("[TTDragon] TTWARDEN added " + warden.getUniqueId()
                + " (dig cooldown set before its first tick)"));
        assertTrue(log.contains("[TTDragon] TTDRAGON damage Alice took 1.0 from dragon body (cause ENTITY_ATTACK, type mob_attack)"));
    }
}
