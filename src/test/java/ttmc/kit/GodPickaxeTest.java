/*
 * Tests the god pickaxe that ttkit gives with the kaiser_god_pickaxe tag. In survival, mining a
 * block also breaks the rest of the 3×3 plane facing the mined face. Each extra block costs one
 * point of durability; ineligible blocks and blocks whose break event another listener cancels are
 * skipped. The area switch survives a restart. mine() imitates the server's break, and box() reads
 * a region back as letters so whole planes are compared in one string.
 */
package ttmc.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

import standin.StandinServer;
import ttmc.PluginTest;

class GodPickaxeTest extends PluginTest {

    /**
     * Set by withPick and set again after a restart, since world objects from the old server are
     * stale.
     */
    private World world;

    private CraftPlayer withPick(String name) {
        world = server.getWorld("world");
        CraftPlayer p = server.join(name);
        run("ttkit " + name + " diamond_pickaxe:1:h1:kaiser_god_pickaxe");
        return p;
    }

    /** The player looks from (x, 64, z) and mines the block, as the server would; then a tick runs. */
    private void mine(CraftPlayer p, double x, double z, float yaw, float pitch, Block b) {
        p.teleport(new Location(world, x, 64, z, yaw, pitch));
        BlockBreakEvent event = new BlockBreakEvent(b, p);
        server.getPluginManager().callEvent(event);
        // The mined block itself is cleared here, just as the server would, and costs the pick
        // nothing. The tick gives the plugin time for work it does after the event.
        if (!event.isCancelled()) b.setType(Material.AIR);
        server.tick();
    }

    /** The blocks of the box, as letters: '.' air, 's' stone, 'g' grass, 'f' furnace, 'o' obsidian, 'b' bedrock. */
    private String box(int x0, int y0, int z0, int x1, int y1, int z1) {
        StringBuilder out = new StringBuilder();
        // Reads y, then z, then x, so in a 3×3 layer position (z - z0) * 3 + (x - x0) holds the
        // block at x, z. Position 4 is the centre.
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    Material m = world.getBlockAt(x, y, z).getType();
                    // The letter is the first character of the lower-cased material name, so "g"
                    // is grass_block and "d" is dirt.
                    out.append(m.isAir() ? '.' : m.name().toLowerCase().charAt(0));
                }
            }
        }
        return out.toString();
    }

    private int damage(CraftPlayer p) {
        return p.getInventory().getItem(0).getDamage();
    }

    @Test
    void survivalBreakTakesThePlaneAndAreaOffSurvivesARestart() {
        CraftPlayer alice = withPick("Alice");
        assertEquals("GODPICK speed=0.2 ticks=5 block=dirt tool=diamond_pickaxe", run("ttgodpick speed Alice 0 62 0"));
        mine(alice, 0.5, 0.5, 0, 90, world.getBlockAt(0, 63, 0));
        // Looking straight down breaks the horizontal layer at y 63 and leaves the dirt below.
        // Eight extra blocks cost eight points.
        assertEquals(".........", box(-1, 63, -1, 1, 63, 1));
        assertEquals("ddddddddd", box(-1, 62, -1, 1, 62, 1));
        assertEquals(8, damage(alice));
        assertEquals("GODPICK area=off", run("ttgodpick area off"));
        server.stop();
        server = StandinServer.start(dir);
        server.loadPlugin(getClass().getClassLoader());
        assertEquals("GODPICK area=off", run("ttgodpick area"));
        alice = withPick("Alice");
        // With the area off, only the mined block goes and the new pick takes no damage.
        mine(alice, 5.5, 5.5, 0, 90, world.getBlockAt(5, 63, 5));
        assertEquals("gggg.gggg", box(4, 63, 4, 6, 63, 6));
        assertEquals(0, damage(alice));
    }

    @Test
    void theFaceMinedChoosesThePlane() {
        CraftPlayer alice = withPick("Alice");
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                for (int z = 2; z <= 4; z++) world.getBlockAt(x, y, z).setType(Material.STONE);
            }
        }
        // Looking south at the north face: the x-y plane at z 2.
        mine(alice, 0.5, 0.5, 0, 0, world.getBlockAt(0, 65, 2));
        // The 3×3 face at z 2 is cleared and the layer behind it stays, costing 8.
        assertEquals(".........", box(-1, 64, 2, 1, 66, 2));
        assertEquals("sssssssss", box(-1, 64, 3, 1, 66, 3));
        assertEquals(8, damage(alice));
        // Looking east at the west face: the y-z plane at x -1.
        mine(alice, -2.5, 3.5, -90, 0, world.getBlockAt(-1, 65, 3));
        // At x -1 the column at z 2 is already gone, so 6 blocks remain and 5 are extra. That
        // makes 8 + 5 = 13.
        assertEquals("......", box(-1, 64, 3, -1, 66, 4));
        assertEquals("ssssssssssss", box(0, 64, 3, 1, 66, 4));
        assertEquals(13, damage(alice));
    }

    @Test
    void ineligibleBlocksCreativePlayersAndPlainPicksAreLeftAlone() {
        CraftPlayer alice = withPick("Alice");
        world.getBlockAt(1, 63, 0).setType(Material.FURNACE);
        world.getBlockAt(-1, 63, 0).setType(Material.OBSIDIAN);
        world.getBlockAt(0, 63, 1).setType(Material.BEDROCK);
        world.getBlockAt(0, 62, -1).setType(Material.LAVA);
        mine(alice, 0.5, 0.5, 0, 90, world.getBlockAt(0, 63, 0));
        // Reading the letters: the grass above the lava at (0, 62, -1), the obsidian, the furnace
        // and the bedrock stay. The four corners are broken, costing 4.
        assertEquals(".g.o.f.b.", box(-1, 63, -1, 1, 63, 1));
        assertEquals(4, damage(alice));
        alice.setGameMode(GameMode.CREATIVE);
        mine(alice, 10.5, 10.5, 0, 90, world.getBlockAt(10, 63, 10));
        // In creative only the mined block is broken.
        assertEquals("gggg.gggg", box(9, 63, 9, 11, 63, 11));
        alice.setGameMode(GameMode.SURVIVAL);
        run("ttkit Alice diamond_pickaxe:1:h1");
        mine(alice, 20.5, 20.5, 0, 90, world.getBlockAt(20, 63, 20));
        // A pick without the tag breaks only the mined block, and the new item has damage 0.
        assertEquals("gggg.gggg", box(19, 63, 19, 21, 63, 21));
        assertEquals(0, damage(alice));
        // Another plug-in that protects a block cancels its break event: that block stays.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent e) {
                if (e.getBlock().getX() == 30 && e.getBlock().getZ() == 31) e.setCancelled(true);
            }
        }, plugin);
        run("ttkit Alice diamond_pickaxe:1:h1:kaiser_god_pickaxe");
        mine(alice, 30.5, 30.5, 0, 90, world.getBlockAt(30, 63, 30));
        // The block at (30, 63, 31), position 7, stays because its event was cancelled. The other
        // seven extra blocks cost 7.
        assertEquals(".......g.", box(29, 63, 29, 31, 63, 31));
        assertEquals(7, damage(alice));
    }
}
