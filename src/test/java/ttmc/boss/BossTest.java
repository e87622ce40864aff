/*
 * Tests the ttboss console commands. Each boss is spawned with the "ttlive_boss" tag and its own
 * uid tag, is given a lifetime through "ttboss expire", and is then checked by ticking the server
 * or by firing a chunk-load event. The first test covers removal, the adopted, named and leashed
 * exemptions, how a rider is handled, and the expired report, which empties once read. The second
 * test covers frozen tick time and the checks on arguments.
 */
package ttmc.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.junit.jupiter.api.Test;

import standin.StandinLiving;
import ttmc.PluginTest;

class BossTest extends PluginTest {

    /**
     * Spawns at (10, 64, 10) in "world". Both tags are added in the spawn callback, so they are
     * already on the entity when it enters the world.
     */
    private <T extends Entity> T boss(Class<T> type, String uid) {
        World w = server.getWorld("world");
        return w.spawn(new Location(w, 10, 64, 10), type, e -> {
            e.addScoreboardTag("ttlive_boss");
            e.addScoreboardTag(uid);
        });
    }

    @Test
    void bossesPastTheirLifetimeAreRemovedUnlessKept() {
        Zombie gone = boss(Zombie.class, "ttlive_b1");
        Zombie adopted = boss(Zombie.class, "ttlive_b2");
        adopted.addScoreboardTag("ttlive_adopted");
        boss(Zombie.class, "ttlive_b3").customName(Component.text("Rex"));
        ((StandinLiving) boss(Zombie.class, "ttlive_b4")).setLeashed(true);
        Zombie rider = boss(Zombie.class, "ttlive_none");
        gone.addPassenger(rider);
        // The due time is in epoch seconds. The command may read the clock one second after this
        // line does, so both now and now + 1 are accepted.
        long now = System.currentTimeMillis() / 1000;
        String r = run("ttboss expire ttlive_b1 0");
        assertTrue(r.equals("EXPIRE ttlive_b1 due=" + now) || r.equals("EXPIRE ttlive_b1 due=" + (now + 1)), r);
        // Negative seconds put the due time in the past, so these three would go on the next pass
        // unless something keeps them.
        for (String uid : List.of("ttlive_b2", "ttlive_b3", "ttlive_b4"))
            assertTrue(run("ttboss expire " + uid + " -5").startsWith("EXPIRE " + uid));
        // Each entry is uid;type;world;seconds, with seconds echoed as they were given.
        assertEquals("BOSSES ttlive_b1;zombie;world;0 ttlive_b2;zombie;world;-5 ttlive_b3;zombie;world;-5"
                + " ttlive_b4;zombie;world;-5", run("ttboss list"));
        // Twenty ticks are enough for the plugin's removal pass to run.
        server.tick(20);
        assertFalse(gone.isValid());
        // The untagged rider stays in the world and is off the vehicle, so it was dismounted
        // rather than removed with its mount.
        assertTrue(rider.isValid() && !rider.isInsideVehicle(), "its rider got off first");
        // Splitting on spaces and semicolons gives the header, uid, type and world in fields 0 to
        // 3, and the reason, "timer" here, in field 7.
        String[] e = run("ttboss expired").split("[ ;]");
        assertEquals(List.of("EXPIRED", "ttlive_b1", "zombie", "world"), List.of(e).subList(0, 4));
        assertEquals("timer", e[7]);
        // A second read returns nothing, so each removal is reported only once.
        assertEquals("EXPIRED ", run("ttboss expired"));
        assertEquals("CHECKED", run("ttboss check"));
        // The four survivors are the adopted, named and leashed bosses and the rider.
        assertEquals(4, server.getWorld("world").getLivingEntities().size(), "adopted, named, leashed, rider kept");

        // Dropping the adopted tag and then replaying a chunk load for the entity, whose due time
        // has passed, removes it with a different reason.
        adopted.removeScoreboardTag("ttlive_adopted");
        server.getPluginManager().callEvent(new EntitiesLoadEvent(server.getWorld("world").getChunkAt(0, 0), List.of(adopted)));
        assertFalse(adopted.isValid());
        assertTrue(run("ttboss expired").endsWith(";when_its_chunk_loaded_again"));
    }

    @Test
    void frozenTimeExtendsALifetimeAndBadArgumentsAreRefused() throws InterruptedException {
        Zombie z = boss(Zombie.class, "ttlive_f1");
        // While ticks are frozen, the wall time that passes is added to the due time rather than
        // counted against it.
        server.getServerTickManager().setFrozen(true);
        run("ttboss expire ttlive_f1 1");
        run("ttboss check");
        // The 1.3 s slept between the two checks is longer than the 1 s lifetime, yet the boss
        // survives.
        Thread.sleep(1300);
        run("ttboss check");
        assertTrue(z.isValid(), "the frozen 1.3 s pushed the due back");
        server.getServerTickManager().setFrozen(false);
        server.tick(20);
        assertTrue(z.isValid());
        // After unfreezing, 1.1 s of unfrozen time exceeds the 1 s lifetime, so the next pass
        // removes the boss.
        Thread.sleep(1100);
        server.tick(20);
        assertFalse(z.isValid(), "due once the unfrozen time has run");

        // The uid must begin with "ttlive_", so "boss1" and "ttlive-x" get the usage line, as does
        // a missing seconds argument. Non-numeric seconds give "ERR seconds", and a well-formed
        // uid with no matching entity gives NOTFOUND.
        assertEquals("ERR usage: ttboss expire <uid tag> <seconds>", run("ttboss expire boss1 5"));
        assertEquals("ERR usage: ttboss expire <uid tag> <seconds>", run("ttboss expire ttlive-x 5"));
        assertEquals("ERR usage: ttboss expire <uid tag> <seconds>", run("ttboss expire ttlive_x"));
        assertEquals("ERR seconds", run("ttboss expire ttlive_x soon"));
        assertEquals("NOTFOUND ttlive_x", run("ttboss expire ttlive_x 5"));
        assertEquals("ERR usage: ttboss expire|expired|list|check", run("ttboss"));
    }
}
