/*
 * Tests ttbright, which keeps an infinite night-vision effect without particles on a player
 * through two independent switches: a plain one for the overworld ("normal") and an "end" one for
 * the End. Replies read BRIGHT or BRIGHTEND, the name, the state, whether the effect is applied
 * now, and the player's world type. The effect comes back on a 40-tick pass, on join, on a world
 * change and after respawn. "off" removes only the plugin's own effect.
 */
package ttmc.bright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import ttmc.PluginTest;

class BrightTest extends PluginTest {

    private static final PotionEffectType NV = PotionEffectType.NIGHT_VISION;

    /**
     * Teleporting to another world's spawn is what fires the world change the plugin reacts to.
     */
    private void go(CraftPlayer p, String world) {
        p.teleport(server.getWorld(world).getSpawnLocation());
    }

    @Test
    void nightVisionIsKeptOnInTheChosenDimension() {
        CraftPlayer alice = server.join("Alice");
        assertEquals("BRIGHT Alice on applied=yes world=normal", run("ttbright Alice on"));
        PotionEffect e = alice.getPotionEffect(NV);
        assertTrue(e.isInfinite() && !e.hasParticles(), e::toString);
        // Removed by hand here to show that the periodic pass, not the command, keeps the effect
        // on.
        alice.removePotionEffect(NV);
        server.tick(40);
        assertTrue(alice.hasPotionEffect(NV), "restored by the 40-tick pass");
        go(alice, "world_the_end");
        // In the End the plain switch alone does not apply the effect, and the one already on is
        // taken away.
        assertFalse(alice.hasPotionEffect(NV), "plain switch covers the overworld only");
        assertEquals("BRIGHTEND Alice on applied=yes world=the_end", run("ttbright Alice end on"));
        go(alice, "world");
        assertTrue(alice.hasPotionEffect(NV));
        server.quit("Alice");
        alice = server.join("Alice");
        assertTrue(alice.hasPotionEffect(NV), "given on join");
        // The effect is stripped between death and respawn, so only the respawn handling can bring
        // it back after one tick.
        server.playerDied(alice);
        alice.removePotionEffect(NV);
        server.respawn(alice);
        server.tick();
        assertTrue(alice.hasPotionEffect(NV), "given after respawn");
        assertEquals("BRIGHT Alice off applied=no world=normal", run("ttbright Alice off"));
        assertNull(alice.getPotionEffect(NV));
    }

    @Test
    void switchesAreIndependentAndAVanillaEffectIsLeftAlone() {
        CraftPlayer bob = server.join("Bob");
        // The lower-case name reaches the online player Bob. Applied is no because the End switch
        // does not cover his current world, the overworld.
        assertEquals("BRIGHTEND bob on applied=no world=normal", run("ttbright bob end on"));
        assertFalse(bob.hasPotionEffect(NV), "the End switch does not light the overworld");
        go(bob, "world_the_end");
        assertTrue(bob.hasPotionEffect(NV), "given on the world change");
        assertEquals("BRIGHT Bob on applied=yes world=the_end", run("ttbright Bob on"));
        assertEquals("BRIGHTEND Bob off applied=no world=the_end", run("ttbright Bob end off"));
        go(bob, "world_nether");
        // "status" from the Nether reports the switch as on but not applied, since neither switch
        // covers that world.
        assertEquals("BRIGHT Bob on applied=no world=nether", run("ttbright Bob status"));
        server.tick(40);
        assertFalse(bob.hasPotionEffect(NV), "never in the Nether");
        go(bob, "world");
        // A 600-tick effect with particles stands in for one the game gave. "off" must leave it,
        // and "on" must not replace it, which the particle check shows.
        PotionEffect vanilla = new PotionEffect(NV, 600, 0);
        bob.removePotionEffect(NV);
        bob.addPotionEffect(vanilla);
        assertEquals("BRIGHT Bob off applied=no world=normal", run("ttbright Bob off"));
        assertTrue(bob.hasPotionEffect(NV), "a vanilla effect is not ours to remove");
        assertEquals("BRIGHT Bob on applied=no world=normal", run("ttbright Bob on"));
        assertTrue(bob.getPotionEffect(NV).hasParticles(), "and not overwritten");
        assertEquals("ERR usage: ttbright <player> on|off|status", run("ttbright Bob maybe"));
        assertEquals("ERR usage: ttbright <player> end on|off|status", run("ttbright Bob end maybe"));
        // A name with a hyphen is refused.
        assertEquals("ERR usage: ttbright <player> on|off|status", run("ttbright bad-name on"));
        // With only two arguments, "end" is taken as a player name, which here is offline.
        assertEquals("BRIGHT end on applied=no world=offline", run("ttbright end on"));
    }
}
