/*
 * Exercises the world pool. A group named ttw_<name> is an overworld plus _nether and _the_end
 * dimensions sharing one seed. Groups are generated with chunk pregeneration, loaded, unloaded,
 * kept across restarts and made active through ttworld switch. A switch resets the player, records
 * the active group in plugins/TTDragon/worlds.yml and is confirmed by a later result query.
 * Listeners keep portals, end exits, credits and respawns inside the player's group and leave the
 * main world alone.
 */
package ttmc.worlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import io.papermc.paper.event.entity.EntityPortalReadyEvent;
import standin.StandinServer;
import standin.StandinWorld;
import ttmc.PluginTest;

class WorldPoolTest extends PluginTest {

    /** The last console line of a command (loading a group first answers its gamerule commands). */
    private String last(String command) {
        return server.console(command).getLast();
    }

    private World w(String name) {
        return server.getWorld(name);
    }

    private static Location at(World w, double x, double y, double z) {
        return new Location(w, x, y, z);
    }

    /** Stops the server, deletes the folders named, and starts a new one in the same folder. */
    private void restart(String... delete) throws IOException {
        server.stop();
        for (String name : delete) {
            try (Stream<Path> files = Files.walk(new File(dir, name).toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        server = StandinServer.start(dir);
        server.loadPlugin(getClass().getClassLoader());
    }

    private void switchTo(String player, String group) {
        // A switch is answered at once with SWITCHING. Five ticks are enough for the move, after
        // which the result reports DONE with the group.
        assertEquals("SWITCHING " + group, last("ttworld switch " + player + " " + group));
        server.tick(5);
        assertTrue(run("ttworld result " + player).startsWith("DONE " + group), player);
    }

    @Test
    void statusNamesTheLoadedGroupsAndThePlayers() {
        server.join("Alice");
        last("ttworld generate ttw_a 1");
        // Groups are listed by their overworld name, and each player appears as name@world.
        assertEquals("POOL active=world main=world loaded=world,ttw_a players=Alice@world", run("ttworld status"));
    }

    @Test
    void generateCreatesTheThreeDimensionsAndPregeneratesThemUntilReady() {
        // Radius 1 gives 347 chunks: 3 by 3 is 9 overworld chunks, plus 49 nether and 289 end
        // chunks. Those are 7 by 7 and 17 by 17 squares, that is radii 3 and 8.
        assertEquals("GENERATING ttw_a 347", last("ttworld generate ttw_a 42 1"));
        for (String name : List.of("ttw_a", "ttw_a_nether", "ttw_a_the_end")) {
            StandinWorld world = (StandinWorld) w(name);
            assertEquals(42, world.getSeed(), name);
            assertTrue(new File(dir, name + "/level.dat").isFile(), name);
            // Time and weather are frozen in every dimension, and the overworld is fixed at time
            // 6000.
            assertEquals("false", world.getGameRule("advance_time"), name);
            assertEquals("false", world.getGameRule("advance_weather"), name);
        }
        assertEquals(World.Environment.THE_END, w("ttw_a_the_end").getEnvironment());
        assertEquals(6000, w("ttw_a").getTime());
        // While paused, nothing is generated even over ten ticks.
        assertEquals("GENPAUSED", run("ttworld genpause"));
        server.tick(10);
        assertTrue(run("ttworld genstatus ttw_a").startsWith("GEN ttw_a done=0 total=347 failed=0 ms="));
        assertEquals("GENRESUMED", run("ttworld genresume"));
        String status = "";
        // Up to 500 ticks are allowed for all 347 chunks to finish.
        for (int i = 0; i < 500 && !status.startsWith("READY"); i++) {
            server.tick();
            status = run("ttworld genstatus ttw_a");
        }
        assertTrue(status.startsWith("READY ttw_a done=347 total=347 failed=0 ms="), status);
        // A corner chunk of each square is loaded. Chunk 2, 0 lies just outside the overworld
        // radius of 1.
        assertTrue(w("ttw_a").isChunkLoaded(1, -1) && w("ttw_a_nether").isChunkLoaded(-3, 3)
                && w("ttw_a_the_end").isChunkLoaded(8, -8));
        assertFalse(w("ttw_a").isChunkLoaded(2, 0));
        assertEquals("UNKNOWN", run("ttworld genstatus ttw_b"));
    }

    @Test
    void generateChecksNamesFoldersAndRadiusAndRollsBackAFailedCreation() throws IOException {
        // Rejected here: an empty name part, capitals, a hyphen, the main world's name, and a name
        // part of 41 letters. A 40 letter name part is accepted below.
        for (String bad : List.of("ttw_", "TTW_a", "ttw_a-b", "world", "ttw_" + "a".repeat(41))) {
            assertEquals("FAILED usage: ttworld generate ttw_<name> <seed> [overworld radius in chunks]",
                    run("ttworld generate " + bad + " 1"), bad);
        }
        assertFalse(new File(dir, "ttw_").exists());
        // (2r+1)^2 overworld chunks, r = 0 -> the config's 6, capped at 32; 49 nether and 289 end chunks
        assertEquals("GENERATING ttw_b1 507", last("ttworld generate ttw_b1 1 0"));
        String longName = "ttw_" + "a".repeat(40);
        // 99 lands on the cap: 65 by 65 is 4225 overworld chunks, plus 49 and 289, which makes
        // 4563.
        assertEquals("GENERATING " + longName + " 4563", last("ttworld generate " + longName + " 1 99"));
        // A loaded group is refused as already existing. Once it is unloaded, its folder on disk
        // still blocks a new group of that name.
        assertEquals("FAILED already exists: ttw_b1", run("ttworld generate ttw_b1 1"));
        assertEquals("UNLOADED ttw_b1", run("ttworld unload ttw_b1"));
        assertEquals("FAILED folder already exists: ttw_b1", run("ttworld generate ttw_b1 1"));
        // the end's folder cannot be made: the two dimensions made are dropped with their folders
        Path link = new File(dir, "ttw_c_the_end").toPath();
        // A link to a folder that does not exist stands where the end folder would be created.
        Files.createSymbolicLink(link, new File(dir, "nowhere").toPath());
        assertTrue(last("ttworld generate ttw_c 1").startsWith("FAILED "));
        assertNull(w("ttw_c"));
        assertNull(w("ttw_c_nether"));
        assertFalse(new File(dir, "ttw_c").exists() || new File(dir, "ttw_c_nether").exists()
                || Files.exists(link, LinkOption.NOFOLLOW_LINKS));
        assertEquals("UNKNOWN", run("ttworld genstatus ttw_c"));
        // Once the rollback has removed the link, the same name generates normally.
        assertEquals("GENERATING ttw_c 347", last("ttworld generate ttw_c 1 1"));
    }

    @Test
    void unloadAndLoadKeepTheGroupOnDiskAcrossARestart() throws IOException {
        last("ttworld generate ttw_a 5");
        // Keys follow the folder names. An unloaded group shows a dash for each dimension.
        assertEquals("KEYS minecraft:ttw_a minecraft:ttw_a_nether minecraft:ttw_a_the_end", run("ttworld keys ttw_a"));
        w("ttw_a").getBlockAt(3, 64, 3).setType(Material.GOLD_BLOCK);
        // Unloading without save drops the gold block, so it reads as air after the next load.
        assertEquals("UNLOADED ttw_a", run("ttworld unload ttw_a"));
        assertEquals("KEYS - - -", run("ttworld keys ttw_a"));
        assertEquals("UNKNOWN", run("ttworld genstatus ttw_a"));
        assertEquals("LOADED ttw_a", last("ttworld load ttw_a"));
        assertEquals(Material.AIR, w("ttw_a").getBlockAt(3, 64, 3).getType());
        w("ttw_a").getBlockAt(3, 64, 3).setType(Material.GOLD_BLOCK);
        // With save the block is written. After a restart the group comes back only when loaded
        // again by hand, and a name with no folders is answered MISSING.
        assertEquals("UNLOADED ttw_a", run("ttworld unload ttw_a save"));
        restart();
        assertEquals("POOL active=world main=world loaded=world players=", run("ttworld status"));
        assertEquals("MISSING ttw_b", run("ttworld load ttw_b"));
        assertEquals("LOADED ttw_a", last("ttworld load ttw_a"));
        assertEquals(5, w("ttw_a_the_end").getSeed());
        assertEquals(Material.GOLD_BLOCK, w("ttw_a").getBlockAt(3, 64, 3).getType());
        // The main group keeps the vanilla dimension keys.
        assertEquals("KEYS minecraft:overworld minecraft:the_nether minecraft:the_end", run("ttworld keys world"));
    }

    @Test
    void unloadIsRefusedForTheMainAndTheActiveGroupAndWhilePlayersAreInside() {
        CraftPlayer alice = server.join("Alice");
        last("ttworld generate ttw_a 1");
        last("ttworld generate ttw_b 2");
        // The main group can never be unloaded and is answered with the usage line.
        assertEquals("FAILED usage: ttworld unload ttw_<name> [save]", run("ttworld unload world"));
        // A player in any dimension of a group blocks its unload.
        alice.teleport(w("ttw_b_nether").getSpawnLocation());
        assertEquals("FAILED players are still in ttw_b_nether", run("ttworld unload ttw_b"));
        assertNotNull(w("ttw_b"));
        switchTo("Alice", "ttw_a");
        // Once Alice has moved on, ttw_b can be unloaded, but the active group cannot.
        assertEquals("FAILED ttw_a is the active world", run("ttworld unload ttw_a"));
        assertEquals("UNLOADED ttw_b", run("ttworld unload ttw_b"));
    }

    @Test
    void switchMovesAFreshPlayerToTheGroupAndMakesItActive() throws IOException {
        CraftPlayer alice = server.join("Alice");
        // Everything set here is personal progress that a switch must wipe: items, ender chest,
        // level, food, effects, bed, advancements and recipes.
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        alice.getEnderChest().setItem(0, new ItemStack(Material.DIRT));
        alice.setLevel(7);
        alice.setFoodLevel(4);
        alice.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 200, 0));
        alice.setRespawnLocation(at(w("world"), 5, 64, 5), true);
        Advancement root = server.advancementIterator().next();
        alice.getAdvancementProgress(root).awardCriteria("crafting_table");
        alice.discoverRecipe(NamespacedKey.minecraft("torch"));
        last("ttworld generate ttw_a 1");
        assertEquals("SWITCHING ttw_a", last("ttworld switch Alice ttw_a"));
        // Before any tick the request is only pending.
        assertEquals("PENDING ttw_a", run("ttworld result Alice"));
        server.tick(5);
        // The DONE reply carries the key of the overworld the player reached.
        assertEquals("DONE ttw_a minecraft:ttw_a", run("ttworld result Alice"));
        assertEquals(at(w("ttw_a"), 0.5, 64, 0.5), alice.getLocation());
        assertTrue(alice.getInventory().getItem(0) == null && alice.getEnderChest().getItem(0) == null);
        // Level 0, a full food bar of 20 and no effects show a fresh player.
        assertEquals(List.of(0, 20, 0), List.of(alice.getLevel(), alice.getFoodLevel(),
                alice.getActivePotionEffects().size()));
        assertNull(alice.getRespawnLocation());
        assertTrue(alice.getAdvancementProgress(root).getAwardedCriteria().isEmpty());
        assertTrue(alice.getDiscoveredRecipes().isEmpty());
        // The active group is the only entry in worlds.yml.
        assertEquals("active: ttw_a", Files.readString(new File(dir, "plugins/TTDragon/worlds.yml").toPath()).trim());
        assertEquals("POOL active=ttw_a main=world loaded=world,ttw_a players=Alice@ttw_a", run("ttworld status"));
        // Player names match regardless of case, and switching back to the main group works the
        // same way.
        assertEquals("SWITCHING world", last("ttworld switch alice world"));
        assertEquals("PENDING world", run("ttworld result alice"));
        server.tick(5);
        assertTrue(run("ttworld result alice").startsWith("DONE world"));
        assertEquals("world", alice.getWorld().getName());
        // An offline player and a group that was never generated are refused. A player with no
        // request reports NONE.
        assertEquals("FAILED player not online", last("ttworld switch Bob ttw_a"));
        assertEquals("FAILED world ttw_zz is not ready", last("ttworld switch Alice ttw_zz"));
        assertEquals("NONE", run("ttworld result Bob"));
    }

    @Test
    void theSafeSpotSkipsLiquidAndMagmaOnRingsAroundTheSpawn() {
        CraftPlayer alice = server.join("Alice");
        last("ttworld generate ttw_a 1");
        World a = w("ttw_a");
        // Water in the spawn column and magma at -2, -2 make those spots unsafe. The player lands
        // on block -2, 0 instead, and the world's spawn is moved there.
        a.getBlockAt(0, 63, 0).setType(Material.WATER);
        a.getBlockAt(-2, 63, -2).setType(Material.MAGMA_BLOCK);
        switchTo("Alice", "ttw_a");
        assertEquals(at(a, -1.5, 64, 0.5), alice.getLocation());
        assertEquals(at(a, -1.5, 64, 0.5), a.getSpawnLocation());
    }

    @Test
    void theActiveGroupSurvivesARestartAndFallsBackToTheMainGroupWhenAFolderIsGone() throws IOException {
        server.join("Alice");
        last("ttworld generate ttw_a 1");
        switchTo("Alice", "ttw_a");
        // The active group, and where a rejoining player is placed, come back after a restart.
        restart();
        assertEquals("POOL active=ttw_a main=world loaded=world,ttw_a players=", run("ttworld status"));
        CraftPlayer alice = server.join("Alice");
        assertEquals(at(w("ttw_a"), 0.5, 64, 0.5), alice.getLocation());
        // With the end folder gone the group can no longer be loaded. The main group becomes
        // active, a log line is written and worlds.yml is rewritten.
        restart("ttw_a_the_end");
        assertTrue(server.getLog().contains("[TTDragon] World pool: active world ttw_a is missing; using world"));
        assertEquals("POOL active=world main=world loaded=world players=", run("ttworld status"));
        assertEquals("active: world", Files.readString(new File(dir, "plugins/TTDragon/worlds.yml").toPath()).trim());
    }

    /** The target world after the portal-ready event of a player in the world, null when cancelled. */
    private World portalTarget(CraftPlayer p, String world, PortalType type) {
        p.teleport(w(world).getSpawnLocation());
        // The event starts with world_nether as its target. The listener replaces the target for
        // group worlds and cancels the event when the group's dimension cannot be had.
        EntityPortalReadyEvent event = new EntityPortalReadyEvent(p, w("world_nether"), type);
        server.getPluginManager().callEvent(event);
        return event.isCancelled() ? null : event.getTargetWorld();
    }

    @Test
    void portalsLeadToTheGroupsOwnDimensionsOrAreCancelledWhenTheTargetIsMissing() {
        CraftPlayer alice = server.join("Alice");
        last("ttworld generate ttw_a 1");
        // Nether portals link a group's overworld and nether. End portals go from the nether to
        // the end and from the end back to the overworld. The main world keeps its vanilla target.
        assertEquals(w("ttw_a_nether"), portalTarget(alice, "ttw_a", PortalType.NETHER));
        assertEquals(w("ttw_a"), portalTarget(alice, "ttw_a_nether", PortalType.NETHER));
        assertEquals(w("ttw_a_the_end"), portalTarget(alice, "ttw_a_nether", PortalType.ENDER));
        assertEquals(w("ttw_a"), portalTarget(alice, "ttw_a_the_end", PortalType.ENDER));
        assertEquals(w("world_nether"), portalTarget(alice, "world", PortalType.NETHER));
        // An unloaded dimension is loaded again from disk for the portal.
        server.unloadWorld(w("ttw_a_nether"), false);
        assertEquals("minecraft:ttw_a_nether", portalTarget(alice, "ttw_a", PortalType.NETHER).getKey().asString());
        server.unloadWorld(w("ttw_a_nether"), false);
        // Without its level.dat the dimension is not recreated, and the portal is cancelled.
        new File(dir, "ttw_a_nether/level.dat").delete();
        assertNull(portalTarget(alice, "ttw_a", PortalType.NETHER));
        assertNull(w("ttw_a_nether"));
    }

    @Test
    void endPortalsLeadToThePlatformOfTheGroupsEndAndBackHome() {
        CraftPlayer alice = server.join("Alice");
        last("ttworld generate ttw_a 1");
        World a = w("ttw_a");
        World end = w("ttw_a_the_end");
        // Entering an end portal in the group overworld leads to x 100.5, y 50, z 0.5 in the group
        // end, facing yaw 90.
        PlayerPortalEvent in = new PlayerPortalEvent(alice, a.getSpawnLocation(), null, TeleportCause.END_PORTAL);
        server.getPluginManager().callEvent(in);
        assertEquals(new Location(end, 100.5, 50, 0.5, 90f, 0f), in.getTo());
        // The loops check a 7 by 7 box from y 49 to 53. The inner 5 by 5 has an obsidian floor at
        // 49, air from 50 to 52 and end stone at 53, and every block of the outer ring is end
        // stone.
        for (int x = 97; x <= 103; x++) {
            for (int z = -3; z <= 3; z++) {
                boolean on = Math.abs(x - 100) <= 2 && Math.abs(z) <= 2;
                for (int y = 49; y <= 53; y++) {
                    Material m = !on || y == 53 ? Material.END_STONE : y == 49 ? Material.OBSIDIAN : Material.AIR;
                    assertEquals(m, end.getBlockAt(x, y, z).getType(), x + " " + y + " " + z);
                }
            }
        }
        // Leaving the end, a player goes to a bed inside the group. Any other entity goes to the
        // group overworld spawn.
        alice.setRespawnLocation(at(a, 9, 64, 9), true);
        PlayerPortalEvent out = new PlayerPortalEvent(alice, at(end, 100, 50, 0), null, TeleportCause.END_PORTAL);
        server.getPluginManager().callEvent(out);
        assertEquals(at(a, 9, 64, 9), out.getTo());
        EntityPortalEvent other = new EntityPortalEvent(alice, at(end, 100, 50, 0), null, PortalType.ENDER);
        server.getPluginManager().callEvent(other);
        assertEquals(at(a, 0.5, 64, 0.5), other.getTo());
        // The main world's end portal is left alone, so the event keeps its null destination.
        PlayerPortalEvent main = new PlayerPortalEvent(alice, w("world").getSpawnLocation(), null, TeleportCause.END_PORTAL);
        server.getPluginManager().callEvent(main);
        assertNull(main.getTo());
    }

    /** Whether the player's entry into an end portal was cancelled. */
    private boolean endPortal(CraftPlayer p, String end) {
        // Portal entry is reported at 0, 60, 0 in the given end.
        p.teleport(at(w(end), 0, 60, 0));
        EntityPortalEnterEvent event = new EntityPortalEnterEvent(p, p.getLocation(), PortalType.ENDER);
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void endCreditsRunOncePerPlayerAndEndAfterTheDragonDied() {
        CraftPlayer alice = server.join("Alice");
        ServerPlayer sp = alice.getHandle();
        last("ttworld generate ttw_a 1");
        last("ttworld generate ttw_b 2");
        // The dragon has not been killed, so the portal works normally.
        assertFalse(endPortal(alice, "ttw_a_the_end"));
        assertFalse(sp.wonGame);
        // Once the battle counts as won, entry is cancelled and the game's wonGame flag is set so
        // the credits run. The credits reply lists Alice as valid until she respawns. Then the
        // list empties and she lands at the group spawn.
        w("ttw_a_the_end").getEnderDragonBattle().setPreviouslyKilled(true);
        assertTrue(endPortal(alice, "ttw_a_the_end"));
        assertTrue(sp.wonGame);
        assertEquals("CREDITS Alice valid=true", run("ttworld credits"));
        assertTrue(endPortal(alice, "ttw_a_the_end"));
        server.respawn(alice);
        assertEquals("CREDITS", run("ttworld credits"));
        assertEquals(at(w("ttw_a"), 0.5, 64, 0.5), alice.getLocation());
        // With seenCredits cleared, a second entry in the same group is let through and only sets
        // seenCredits. So credits run once per player and group, and this still holds after
        // unloading with save and loading again.
        sp.seenCredits = false;
        assertFalse(endPortal(alice, "ttw_a_the_end"));
        assertTrue(sp.seenCredits && !sp.wonGame);
        alice.teleport(w("world").getSpawnLocation());
        assertEquals("UNLOADED ttw_a", run("ttworld unload ttw_a save"));
        last("ttworld load ttw_a");
        sp.seenCredits = false;
        assertFalse(endPortal(alice, "ttw_a_the_end"));
        assertTrue(sp.seenCredits);
        // The end of a different group plays the credits again.
        w("ttw_b_the_end").getEnderDragonBattle().setPreviouslyKilled(true);
        assertTrue(endPortal(alice, "ttw_b_the_end"));
        assertTrue(sp.wonGame);
    }

    @Test
    void respawnIsAtTheActiveGroupsSpawnUnlessTheBedIsInsideIt() {
        CraftPlayer alice = server.join("Alice");
        last("ttworld generate ttw_a 1");
        // A bed outside the group sends the respawn to the group spawn, while a bed in a dimension
        // of the group is used. With no bed and the spawn block filled, the player is lifted one
        // block to y 65.
        switchTo("Alice", "ttw_a");
        World a = w("ttw_a");
        alice.setRespawnLocation(at(w("world"), 7, 64, 7), true);
        server.respawn(alice);
        assertEquals(at(a, 0.5, 64, 0.5), alice.getLocation());
        alice.setRespawnLocation(at(w("ttw_a_nether"), 7, 40, 7), true);
        server.respawn(alice);
        assertEquals(at(w("ttw_a_nether"), 7, 40, 7), alice.getLocation());
        alice.setRespawnLocation(null, true);
        a.getBlockAt(0, 64, 0).setType(Material.STONE);
        server.respawn(alice);
        assertEquals(at(a, 0.5, 65, 0.5), alice.getLocation());
    }
}
