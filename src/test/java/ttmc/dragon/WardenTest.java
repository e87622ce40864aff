/*
 * Tests wardens tagged "ttlive". A fresh warden, whose tick age is 0, emerges with the agitated
 * sound and a 1200-tick dig cooldown, then gets 150 anger at the nearest player. When the player
 * moves away it is brought back near them. The console switches between persistent and normal
 * modes and toggles bring-back. TTDragon.wardenNormal is static and outlives each server, so the
 * tests that change it reset it in finally to keep other tests in persistent mode.
 */
package ttmc.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.entity.CraftWarden;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Warden;
import org.junit.jupiter.api.Test;

import ttmc.PluginTest;

class WardenTest extends PluginTest {

    /**
     * The age is set in the spawn callback, so the plugin sees it when the warden is added. Age 0
     * counts as fresh, and 100 does not.
     */
    private CraftWarden warden(double x, int age) {
        World w = server.getWorld("world");
        return (CraftWarden) w.spawn(new Location(w, x, 64, 0.5), Warden.class, e -> {
            e.addScoreboardTag("ttlive");
            ((CraftWarden) e).setTicksLived(age);
        });
    }

    private void moveTo(CraftPlayer p, double x) {
        p.teleport(new Location(p.getWorld(), x, 64, 0.5));
    }

    @Test
    void theConsoleSetsModeAndBringBack() {
        try {
            // Every change is answered with the full status. Bring-back starts out on.
            assertEquals("WARDEN mode=normal bringback=on tracked=0", run("ttwarden mode normal"));
            assertEquals("WARDEN mode=normal bringback=off tracked=0", run("ttwarden bringback off"));
            assertEquals("WARDEN mode=persistent bringback=off tracked=0", run("ttwarden mode persistent"));
            warden(10, 0);
            assertEquals("WARDEN mode=persistent bringback=off tracked=1", run("ttwarden status"));
            String usage = "ERR usage: ttwarden mode normal|persistent | bringback on|off | status";
            // Keywords are case-sensitive and extra arguments are refused, so each of these gets
            // the usage line.
            for (String bad : List.of("ttwarden", "ttwarden mode", "ttwarden mode angry", "ttwarden bringback yes",
                    "ttwarden status now", "ttwarden MODE normal")) {
                assertEquals(usage, run(bad), bad);
            }
        } finally {
            TTDragon.wardenNormal = false;
        }
    }

    @Test
    void aTaggedWardenEmergesHuntsTheNearestPlayerAndIsBroughtBack() {
        CraftPlayer alice = server.join("Alice");
        CraftWarden w = warden(10.5, 0);
        Brain brain = w.getHandle().getBrain();
        // The cooldown is already set before the warden's first tick.
        assertEquals(1200, brain.getTimeUntilExpiry(MemoryModuleType.DIG_COOLDOWN));
        assertTrue(brain.hasMemoryValue(MemoryModuleType.IS_EMERGING));
        assertEquals(Pose.EMERGING, w.getPose());
        assertEquals(List.of(SoundEvents.WARDEN_AGITATED), w.getHandle().getSounds());
        server.tick(20);
        assertEquals(150, w.getAnger(alice));
        assertEquals(alice, w.getEntityAngryAt());

        moveTo(alice, 100.5);
        // For the first 100 ticks the warden keeps emerging and does not move.
        server.tick(100);
        assertEquals(Pose.EMERGING, w.getPose());
        assertEquals(10.5, w.getLocation().getX(), "not moved while emerging");
        server.tick(200);
        assertEquals(Pose.STANDING, w.getPose());
        // After 300 ticks it stands 6 blocks north of Alice (z 0.5 - 6 = -5.5), and its dig
        // cooldown has been renewed.
        assertEquals(new Location(alice.getWorld(), 100.5, 64, -5.5), w.getLocation());
        assertTrue(brain.getTimeUntilExpiry(MemoryModuleType.DIG_COOLDOWN) > 1190);

        // An older warden gets no emergence and no sound, but still gets the 1200-tick cooldown.
        CraftWarden old = warden(-20.5, 100);
        assertEquals(Pose.STANDING, old.getPose());
        assertTrue(old.getHandle().getSounds().isEmpty());
        assertEquals(1200, old.getHandle().getBrain().getTimeUntilExpiry(MemoryModuleType.DIG_COOLDOWN));
    }

    @Test
    void normalModeOnlyAngersFreshWardens() {
        try {
            run("ttwarden mode normal");
            CraftPlayer alice = server.join("Alice");
            CraftWarden fresh = warden(10.5, 0);
            CraftWarden old = warden(-10.5, 100);
            CraftWarden far = warden(100.5, 0);
            server.tick(100);
            // In normal mode only the fresh warden near Alice is angered, with 80. The far one
            // stays at x 100.5, so it is not brought back either.
            assertEquals(80, fresh.getAnger(alice));
            assertEquals(0, old.getAnger(alice));
            assertEquals(0, far.getAnger(alice));
            assertEquals(100.5, far.getLocation().getX());
        } finally {
            TTDragon.wardenNormal = false;
        }
    }

    @Test
    void aDeathClearsTheAngerOnlyWithBringBackOff() {
        CraftPlayer alice = server.join("Alice");
        CraftWarden w = warden(10.5, 100);
        server.tick(20);
        alice.setHealth(0);
        server.tick(5);
        // With bring-back on, anger survives the player's death.
        assertEquals(150, w.getAnger(alice), "bring-back on keeps the anger");
        server.respawn(alice);

        run("ttwarden bringback off");
        moveTo(alice, 60.5);
        server.tick(5);
        // Her position is confirmed before the death, so the later distances are measured from
        // known points.
        assertEquals(new Location(alice.getWorld(), 60.5, 64, 0.5), alice.getLocation());
        alice.setHealth(0);
        // With bring-back off, anger is cleared at the moment of death.
        assertEquals(0, w.getAnger(alice));
        server.respawn(alice);
        moveTo(alice, 40.5);
        server.tick(10);
        // From 40.5 she is 30 blocks from the warden at 10.5, beyond 24, so she is ignored. From
        // 30.5 she is 20 blocks away and is angered again, while the warden stays put.
        assertEquals(0, w.getAnger(alice), "ignored past 24 blocks after a death");
        moveTo(alice, 30.5);
        server.tick(5);
        assertEquals(150, w.getAnger(alice));
        assertEquals(10.5, w.getLocation().getX());
    }
}
