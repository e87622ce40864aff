/*
 * Tests the handling of viewer mobs: entities tagged ttlive are tracked, aimed at the nearest
 * eligible player, kept from hurting one another and pulled along when a player lands an Ender
 * Pearl. The settings are kept in plugins/TTDragon/mobs.yml. The ttmobs reply reports the tracked
 * count, the pearl and lifetime settings, and running counters for moved, retargeted and blocked
 * hits. The helpers place everything at y 64 in the main world, centred on the block.
 */
package ttmc.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wither;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;

import standin.Entities;
import standin.StandinLiving;
import standin.StandinMob;
import ttmc.PluginTest;

class MobsTest extends PluginTest {

    private World w() {
        return server.getWorld("world");
    }

    private Location at(double x, double z) {
        return new Location(w(), x + 0.5, 64, z + 0.5);
    }

    /**
     * The tag is added in the spawn consumer, so it is already on the entity when the spawn
     * reaches listeners.
     */
    private <T extends Entity> T mob(Class<T> type, double x, double z) {
        return w().spawn(at(x, z), type, e -> e.addScoreboardTag("ttlive"));
    }

    private CraftPlayer player(String name, double x, double z) {
        CraftPlayer p = server.join(name);
        p.teleport(at(x, z));
        return p;
    }

    @Test
    void settingsAreKeptInMobsYmlAndTargetsReported() {
        assertEquals("TTMOBS tracked=0 pearl=on lifetime=60 moved=0 retargeted=0 blocked_hits=0", run("ttmobs"));
        assertEquals("TTMOBS tracked=0 pearl=off lifetime=60 moved=0 retargeted=0 blocked_hits=0", run("ttmobs pearl off"));
        // A lifetime of 2 seconds is raised to 5, the lowest value the reply shows here.
        assertTrue(run("ttmobs lifetime 2").contains(" lifetime=5 "));
        run("ttmobs lifetime soon"); // not a number: the lifetime and mobs.yml below stay at 5
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(dir, "plugins/TTDragon/mobs.yml"));
        // The lookup defaults to true, so this passes only when false was actually written.
        assertFalse(yml.getBoolean("pearl_follow", true));
        assertEquals(5, yml.getInt("viewer_mob_lifetime_s"));
        player("Alice", 0, 0);
        Zombie z = mob(Zombie.class, 10, 0);
        Wither wither = mob(Wither.class, 0, 10);
        // Twenty ticks let the tracker pick targets before they are read.
        server.tick(20);
        assertEquals("TARGET Alice", run("ttmobs target " + z.getUniqueId()));
        // A wither gets a target for each of its three heads, all of them the one player here.
        assertEquals("TARGET center=Alice left=Alice right=Alice", run("ttmobs target " + wither.getUniqueId()));
        assertEquals("TARGET none", run("ttmobs target " + java.util.UUID.randomUUID()));
        // Both tagged mobs are tracked, and the retargeted counter stands at 1 after the first
        // pass.
        assertEquals("TTMOBS tracked=2 pearl=off lifetime=5 moved=0 retargeted=1 blocked_hits=0", run("ttmobs"));
    }

    @Test
    void viewerMobsChaseNudgeSpareEachOtherAndFollowThePearl() {
        CraftPlayer alice = player("Alice", 0, 0);
        // Zombies are hostile and get the player as their target. The pig gets no target and is
        // sent walking to her position. The golem is tagged but is never aimed at her.
        Zombie z = mob(Zombie.class, 10, 0);
        Zombie z2 = mob(Zombie.class, -10, 0);
        Pig pig = mob(Pig.class, 0, 10);
        IronGolem golem = mob(IronGolem.class, 0, -10);
        server.tick(20);
        assertEquals(alice, z.getTarget());
        assertNull(pig.getTarget());
        assertEquals(alice.getLocation(), ((StandinMob) pig).getDestination());
        // A viewer mob one block from the player nudges her, which costs 2 health over the next
        // twenty ticks: 20 down to 18.
        pig.teleport(at(1, 0));
        server.tick(20);
        assertEquals(18.0, alice.getHealth(), "nudged");
        // z2 is another viewer mob, so its hit on z is cancelled and z keeps full health.
        z.damage(3, z2);
        assertEquals(20.0, z.getHealth(), "no damage between viewer mobs");
        // A pearl landing 100 blocks away brings all four mobs within 8 blocks of it on the next
        // tick and writes one log line with the count.
        alice.teleport(at(100, 0), TeleportCause.ENDER_PEARL);
        server.tick();
        for (Mob m : List.of(z, z2, pig, golem))
            assertTrue(m.getLocation().distance(at(100, 0)) < 8, m.toString());
        assertNull(golem.getTarget(), "a golem is never aimed at the streamer");
        assertTrue(server.getLog().contains("[TTDragon] TTMOBS 4 viewer mob(s) followed Alice's Ender Pearl"));
    }

    @Test
    void theNearestSurvivalPlayerInRangeIsTargetedByHostilesOnly() {
        // Distances from the zombie at the origin: Alice 3 in creative, Bob 30, Carol 40 in
        // adventure, Dan 200. Only survival and adventure players count and the nearest one wins,
        // so Bob is chosen first and Carol once Bob is a spectator.
        CraftPlayer alice = player("Alice", 3, 0);
        alice.setGameMode(GameMode.CREATIVE);
        CraftPlayer bob = player("Bob", 30, 0);
        CraftPlayer carol = player("Carol", -40, 0);
        carol.setGameMode(GameMode.ADVENTURE);
        player("Dan", 0, 200);
        Zombie z = mob(Zombie.class, 0, 0);
        Zombie far = mob(Zombie.class, 0, 150);
        Zombie plain = w().spawn(at(0, 151), Zombie.class);
        Pig pig = mob(Pig.class, 0, 149);
        server.tick(20);
        assertEquals(bob, z.getTarget(), "creative Alice is skipped");
        bob.setGameMode(GameMode.SPECTATOR);
        server.tick(20);
        assertEquals(carol, z.getTarget(), "adventure counts");
        // Dan is 50 blocks from far and out of range, while Carol at 40 was in range for z.
        assertNull(far.getTarget(), "Dan is 50 blocks away");

        // These events imitate target choices made by the game. A viewer mob aiming at another
        // viewer mob is cancelled when no player is in range. An untagged target is left alone.
        // With a player in range, the target is swapped to that player.
        var e = new EntityTargetLivingEntityEvent(far, z);
        server.getPluginManager().callEvent(e);
        assertTrue(e.isCancelled(), "nobody in range: no viewer mob targets another");
        e = new EntityTargetLivingEntityEvent(far, plain);
        server.getPluginManager().callEvent(e);
        assertFalse(e.isCancelled());
        e = new EntityTargetLivingEntityEvent(z, far);
        server.getPluginManager().callEvent(e);
        assertEquals(carol, e.getTarget());
        e = new EntityTargetLivingEntityEvent(z, bob);
        server.getPluginManager().callEvent(e);
        // Bob is a spectator now, but a player target chosen by the game is not changed.
        assertEquals(bob, e.getTarget(), "a player target is kept");
        // The pig is moved to 10 blocks from Dan, so a player is in range, yet the passive mob's
        // event is cancelled and its target is left as it was.
        pig.teleport(at(0, 190));
        e = new EntityTargetLivingEntityEvent(pig, far);
        server.getPluginManager().callEvent(e);
        assertTrue(e.isCancelled() && e.getTarget() == far, "a passive mob gets no streamer");
    }

    @Test
    void hitsAreBlockedByTheirRealSource() {
        // Each hit below traces back to other: it is the arrow's shooter, the source of the TNT
        // and the cloud, and the owner of the fangs. All five hits are cancelled.
        Zombie z = mob(Zombie.class, 0, 0);
        Zombie other = mob(Zombie.class, 2, 0);
        Arrow arrow = w().spawn(at(1, 0), Arrow.class, a -> ((Entities.ArrowImpl) a).setShooter(other));
        TNTPrimed tnt = w().spawn(at(1, 0), TNTPrimed.class, t -> ((Entities.TntImpl) t).setSource(other));
        AreaEffectCloud cloud = w().spawn(at(1, 0), AreaEffectCloud.class, c -> ((Entities.CloudImpl) c).setSource(other));
        EvokerFangs fangs = w().spawn(at(1, 0), EvokerFangs.class, f -> ((Entities.FangsImpl) f).setOwner(other));
        for (Entity src : List.of(other, arrow, tnt, cloud, fangs)) z.damage(1, src);
        assertEquals(20.0, z.getHealth());
        assertTrue(run("ttmobs").endsWith(" blocked_hits=5"));
        // These four sources still do damage: TNT with no source, a golem even though it is
        // tagged, an untagged zombie, and the zombie itself. Each deals 1, so 20 falls to 16.
        TNTPrimed loose = w().spawn(at(1, 0), TNTPrimed.class);
        IronGolem golem = mob(IronGolem.class, 3, 0);
        Zombie plain = w().spawn(at(4, 0), Zombie.class);
        for (Entity src : List.of(loose, golem, plain, z)) z.damage(1, src);
        assertEquals(16.0, z.getHealth(), "TNT without igniter, golem, untagged mob, itself");
    }

    @Test
    void pearlFollowSkipsWhatMustStayAndStopsAt24() {
        CraftPlayer alice = player("Alice", 0, 0);
        List<Zombie> crowd = new ArrayList<>();
        // Thirty zombies stand in three rows of ten, x 5 to 14 and z 5 to 7. That is more than the
        // 24 that one pearl may move.
        for (int i = 0; i < 30; i++) crowd.add(mob(Zombie.class, 5 + i % 10, 5 + i / 10));
        Zombie mount = mob(Zombie.class, -5, 0);
        mount.addPassenger(mob(Zombie.class, -5, 0));
        // The ridden and riding pair, the leashed mob, the one set to expire and the one nearly
        // out of lifetime must all stay behind.
        Zombie leashed = mob(Zombie.class, -6, 0);
        ((StandinLiving) leashed).setLeashed(true);
        Zombie expiring = mob(Zombie.class, -7, 0);
        expiring.addScoreboardTag("ttlive_gone");
        // After this command the zombie tagged ttlive_gone is one the pearl must leave where it
        // is.
        run("ttboss expire ttlive_gone 0");
        Zombie old = mob(Zombie.class, -8, 0);
        // Birth times are whole seconds counted from ViewerMobs.EPOCH, stored as int scores under
        // ttlive_born and keyed by UUID. A birth 59 seconds ago leaves 1 second of the 60 second
        // lifetime.
        long now = System.currentTimeMillis() / 1000 - ViewerMobs.EPOCH;
        server.getScoreboardManager().getMainScoreboard().registerNewObjective("ttlive_born")
                .getScore(old.getUniqueId().toString()).setScore((int) (now - 59));
        List<Entity> stay = List.of(mount, mount.getPassengers().get(0), leashed, expiring, old);

        // A 5 block hop is too short and a pearl into the Nether changes world, so neither moves
        // anyone. The command teleports in between put Alice back at the origin and are not
        // counted.
        alice.teleport(at(5, 0), TeleportCause.ENDER_PEARL);
        alice.teleport(at(0, 0), TeleportCause.COMMAND);
        alice.teleport(server.getWorld("world_nether").getSpawnLocation(), TeleportCause.ENDER_PEARL);
        alice.teleport(at(0, 0), TeleportCause.COMMAND);
        server.tick();
        assertTrue(run("ttmobs").contains(" moved=0 "), "a short hop and another world move nobody");

        // A 200 block pearl moves exactly 24 of the crowd and none of the mobs that must stay.
        alice.teleport(at(200, 0), TeleportCause.ENDER_PEARL);
        server.tick();
        assertTrue(run("ttmobs").contains(" moved=24 "));
        assertEquals(24, crowd.stream().filter(m -> m.getLocation().getX() > 150).count());
        for (Entity m : stay) assertTrue(m.getLocation().getX() < 0, m.toString());
    }
}
