/*
 * Drives the lucky-block feature end to end through console commands on a freshly started server,
 * checking replies, world blocks, entities, the player's inventory, titles and sounds, and files
 * under plugins/TTDragon. The helpers read that state. fill sets a box of blocks, tagged and all
 * find entities, and block turns a spawn reply into its Block. table rewrites lucky_outcomes.json
 * and reloads it, restart brings the server back on the same directory, and expireTemps makes
 * every temporary mob and block due. Ids, event numbers and entity counts build up within each
 * test, so every step relies on the steps before it.
 */
package ttmc.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.TextComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.*;
import org.bukkit.event.block.*;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Entities;
import standin.StandinServer;
import ttmc.PluginTest;

/**
 * server, dir, plugin and run are inherited from PluginTest; restart reassigns server, so nothing
 * here may hold an old server or its objects across a restart.
 */
class LuckyBlocksTest extends PluginTest {

    /**
     * Looked up on every call, because restart replaces server and a cached World would still
     * belong to the stopped one.
     */
    World world() { return server.getWorld("world"); }

    /**
     * Both corners are inclusive: fill(-7, 64, -7, 7, 66, 7, m) sets 15 × 3 × 15 = 675 blocks, and
     * a lower bound above its upper bound sets nothing.
     */
    void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++)
            world().getBlockAt(x, y, z).setType(m);
    }

    /**
     * The whole tag must match an entry in the entity's tag set, so asking for "ttlucky" does not
     * match an entity tagged only "ttlucky_1".
     */
    List<Entity> tagged(String tag) {
        return world().getEntities().stream().filter(e -> e.getScoreboardTags().contains(tag)).toList();
    }

    <T extends Entity> List<T> all(Class<T> type) { return List.copyOf(world().getEntitiesByClass(type)); }

    /**
     * For "LUCKY spawned id=1 at=0,64,3 world=world pack=off" the text after " at=" up to the next
     * space is "0,64,3", giving the block at (0, 64, 3). A reply without " at=", such as a wait
     * reply, throws instead of returning.
     */
    Block block(String spawnReply) {
        String[] at = spawnReply.split(" at=")[1].split(" ")[0].split(",");
        return world().getBlockAt(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
    }

    /**
     * Reads the newest title sent to the player and casts its subtitle to a plain TextComponent,
     * so a styled or composite subtitle would fail the cast.
     */
    String subtitle(CraftPlayer p) { return ((TextComponent) p.getTitles().getLast().subtitle()).content(); }

    /**
     * Sums amounts over every stack of the material and skips empty (null) slots. Nine full stacks
     * of 64 count as 576.
     */
    int count(CraftPlayer p, Material m) {
        int n = 0;
        for (ItemStack s : p.getInventory().getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    /**
     * Overwrites the outcome file in the plug-in's folder, then returns the reply of the reload
     * command so tests can check what was accepted.
     */
    String table(String json) throws Exception {
        Files.writeString(new File(dir, "plugins/TTDragon/lucky_outcomes.json").toPath(), json);
        return run("ttlucky reload");
    }

    /** Makes the plug-in's temporary mobs and blocks due, as if their lifetimes had passed. */
    @SuppressWarnings("unchecked")
    void expireTemps() throws Exception {
        // The plug-in keeps its lucky-block state in a private field named lucky, read here by
        // reflection.
        Field f = plugin.getClass().getDeclaredField("lucky");
        f.setAccessible(true);
        Object lucky = f.get(plugin);
        // Both collections hold records, and the same rebuild works for either.
        for (String name : new String[] {"temps", "tempBlocks"}) {
            f = LuckyBlocks.class.getDeclaredField(name);
            f.setAccessible(true);
            Collection<Object> temps = (Collection<Object>) f.get(lucky);
            List<Object> due = new ArrayList<>();
            for (Object t : temps) {
                // Records cannot be changed, so each one is rebuilt with the same components
                // except until, which becomes 0L, a time that has already passed.
                RecordComponent[] parts = t.getClass().getRecordComponents();
                Object[] values = new Object[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    parts[i].getAccessor().setAccessible(true);
                    values[i] = parts[i].getName().equals("until") ? 0L : parts[i].getAccessor().invoke(t);
                }
                // Uses the first declared constructor. For a record with no extra constructors
                // this is the canonical one, whose parameters follow the component order used to
                // fill values.
                Constructor<?> make = t.getClass().getDeclaredConstructors()[0];
                make.setAccessible(true);
                due.add(make.newInstance(values));
            }
            // The rebuilt records are gathered first and then swapped into the same collection
            // object. This avoids changing the collection while iterating it, and the plug-in
            // keeps the instance it already refers to.
            temps.clear();
            temps.addAll(due);
        }
    }

    /**
     * Starts the server on the same directory, so anything the plug-in saved there is read back by
     * the newly loaded plug-in.
     */
    void restart() {
        server.stop();
        server = StandinServer.start(dir);
        server.loadPlugin(getClass().getClassLoader());
    }

    /**
     * Spawning places yellow glass with a tagged item display. The blocks and the viewer name are
     * saved to lucky.yml and survive a restart, and clear removes everything.
     */
    @Test
    void spawnPlacesGlassAndDisplayKeptInLuckyYmlAndClears() throws Exception {
        // A player who has not joined gets a wait reply and no block.
        assertEquals("LUCKY wait offline", run("ttlucky spawn Alice"));
        server.join("Alice");
        String reply = run("ttlucky spawn Alice Some Viewer");
        // The first block appears at (0, 64, 3) next to the player at spawn, and the second at (0,
        // 64, 2), as the list shows.
        assertEquals("LUCKY spawned id=1 at=0,64,3 world=world pack=off", reply);
        assertEquals(Material.YELLOW_STAINED_GLASS, block(reply).getType());
        ItemDisplay display = (ItemDisplay) tagged("ttlucky_1").get(0);
        assertEquals(List.of("kaiser_lucky"), display.getItemStack().getItemMeta().getCustomModelDataComponent().getStrings());
        // The display sits at the centre of the glass block, half a block in on each axis.
        assertEquals(new Location(world(), 0.5, 64.5, 3.5), display.getLocation());
        assertTrue(run("ttlucky spawn Alice").startsWith("LUCKY spawned id=2 "));
        assertEquals("LUCKY n=2 1@world:0,64,3 2@world:0,64,2", run("ttlucky list"));
        // lucky.yml is read only after 20 ticks have run, and must already hold the viewer name
        // given at spawn.
        server.tick(20);
        assertTrue(Files.readString(new File(dir, "plugins/TTDragon/lucky.yml").toPath()).contains("viewer: Some Viewer"));
        assertEquals("LUCKY outcome=cobweb_trap", run("ttlucky test Alice cobweb_trap"));
        world().getBlockAt(1, 64, 1).setType(Material.STONE); // a cobweb changed since is kept
        // After the restart both blocks are listed again. The untouched cobweb at (-1, 65, -1) is
        // gone, while the stone that replaced one survives.
        restart();
        assertEquals("LUCKY n=2 1@world:0,64,3 2@world:0,64,2", run("ttlucky list"));
        assertEquals(Material.AIR, world().getBlockAt(-1, 65, -1).getType());
        assertEquals(Material.STONE, world().getBlockAt(1, 64, 1).getType());
        // After a restart the player is offline again until they rejoin.
        assertTrue(run("ttlucky spawn Alice").startsWith("LUCKY wait offline"));
        server.join("Alice");
        assertTrue(run("ttlucky spawn Alice").startsWith("LUCKY spawned id=3 "));
        // The count of 3 covers the two restored blocks and the new one.
        assertEquals("LUCKY cleared 3", run("ttlucky clear"));
        assertEquals(Material.AIR, world().getBlockAt(0, 64, 3).getType());
        assertEquals(List.of(), tagged("ttlucky"));
        assertEquals("LUCKY n=0", run("ttlucky list"));
        // Stone fills 15 × 3 × 15 blocks around the player, so no free spot is left and the spawn
        // waits with no_space.
        fill(-7, 64, -7, 7, 66, 7, Material.STONE);
        assertEquals("LUCKY wait no_space", run("ttlucky spawn Alice"));
    }

    /**
     * Breaking a block, using it with the main hand, the activate command and the test command
     * each run an outcome and log an event.
     */
    @Test
    void breakingUsingActivatingAndTestingRunOutcomes() {
        CraftPlayer alice = server.join("Alice");
        // Only the first block gets a viewer name, which later shows up in its event.
        Block one = block(run("ttlucky spawn Alice Bob")), two = block(run("ttlucky spawn Alice"));
        block(run("ttlucky spawn Alice"));
        server.tick(19); // the break lands on the tick before the reaper's
        BlockBreakEvent brk = new BlockBreakEvent(one, alice);
        server.getPluginManager().callEvent(brk);
        // The glass drops nothing when broken.
        assertFalse(brk.isDropItems());
        one.setType(Material.AIR); // the server breaks the glass
        // No event exists yet: the outcome is logged on the tick after the break.
        assertEquals("EVENTS last=0", run("ttlucky events"));
        server.tick();
        // Event entries read id:outcome:help-or-harm:viewer:player, and the viewer here is the one
        // given at spawn.
        assertTrue(run("ttlucky events").matches("EVENTS last=1 1:\\w+:(help|harm):Bob:Alice"), run("ttlucky events"));
        assertEquals(Material.AIR, one.getType());
        assertEquals(List.of(), tagged("ttlucky_1"));
        PlayerInteractEvent off = new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, two, EquipmentSlot.OFF_HAND);
        server.getPluginManager().callEvent(off);
        // An off-hand click is ignored and left uncancelled; only the main-hand click below
        // triggers and is cancelled.
        assertFalse(off.isCancelled());
        PlayerInteractEvent use = new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, two, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(use);
        assertTrue(use.isCancelled());
        // "events 1" lists entries after event 1. The viewer part is empty because the second
        // block was spawned without one.
        assertTrue(run("ttlucky events 1").matches("EVENTS last=2 2:\\w+:(help|harm)::Alice"), run("ttlucky events 1"));
        assertTrue(run("ttlucky activate 3 Alice").matches("LUCKY activated id=3 event=3:\\w+:(help|harm)::Alice"));
        // The third block was used up by the first activate, so a second activate finds nothing.
        assertEquals("ERR unknown lucky block or player", run("ttlucky activate 3 Alice"));
        assertEquals("LUCKY n=0", run("ttlucky list"));
        int logs = count(alice, Material.OAK_LOG); // the rolled outcomes above may have given some
        assertEquals("LUCKY outcome=wood_supply", run("ttlucky test Alice wood_supply"));
        assertEquals(logs + 32, count(alice, Material.OAK_LOG));
        assertEquals("32 OAK LOGS", subtitle(alice));
        // The level-up sound is the second-to-last sound the player heard, not the last.
        assertEquals(Sound.ENTITY_PLAYER_LEVELUP, alice.getSounds().get(alice.getSounds().size() - 2).sound());
        // Test runs put TEST where the viewer name goes.
        assertTrue(run("ttlucky events 3").endsWith(" 4:wood_supply:help:TEST:Alice"));
        assertEquals("ERR unknown outcome nothing", run("ttlucky test Alice nothing"));
        // The named player never joined, so there is no live player to test with.
        assertEquals("ERR no live player", run("ttlucky test Bob"));
    }

    /**
     * Runs each named built-in outcome once and checks the world change it leaves behind.
     */
    @Test
    void namedOutcomesOfEachKind() {
        CraftPlayer alice = server.join("Alice");
        // 36 stacks of stone fill every inventory slot, so the diamonds must land on the ground as
        // one item stack of 3.
        for (int i = 0; i < 36; i++) alice.getInventory().addItem(new ItemStack(Material.STONE, 64));
        run("ttlucky test Alice diamonds");
        assertEquals(0, count(alice, Material.DIAMOND));
        assertEquals(3, all(Item.class).get(0).getItemStack().getAmount());
        run("ttlucky test Alice iron_armor_piece");
        List<ItemStack> worn = java.util.Arrays.stream(alice.getInventory().getArmorContents()).filter(a -> a != null).toList();
        assertEquals(1, worn.size());
        // Exactly one armour piece is worn, and the subtitle is its material name with underscores
        // turned into spaces.
        assertEquals(worn.get(0).getType().name().replace('_', ' '), subtitle(alice));
        run("ttlucky test Alice wolf_bodyguards");
        run("ttlucky test Alice iron_golem");
        // Both wolves must be tamed, owned by the player and standing.
        assertEquals(2, all(Entities.WolfImpl.class).stream().filter(w -> w.isTamed() && w.getOwner() == alice && !w.isSitting()).count());
        assertTrue(all(Entities.IronGolemImpl.class).get(0).isPlayerCreated());
        // Three allies: the two wolves and the golem.
        assertEquals(3, tagged("ttlucky_ally").size());
        run("ttlucky test Alice zombies");
        assertEquals(3, all(Entities.ZombieImpl.class).stream().filter(z -> z.getTarget() == alice && z.isAdult()).count());
        // The temps report counts the three zombies as mobs targeting the player, alongside the
        // allies.
        assertEquals("TEMPS mobs=3 wolves=2 golems=1 blocks=0 targeting=3", run("ttlucky temps"));
        run("ttlucky test Alice arrow_volley");
        // The six volley arrows cannot be picked up.
        assertEquals(6, all(Entities.ArrowImpl.class).stream().filter(a -> a.getPickupStatus() == AbstractArrow.PickupStatus.DISALLOWED).count());
        run("ttlucky test Alice lightning");
        assertTrue(all(LightningStrike.class).get(0).getLocation().distance(alice.getLocation()) < 1.5);
        server.tick(3);
        // The lightning strike lands within 1.5 blocks of the player and is gone after 3 ticks.
        assertEquals(List.of(), all(LightningStrike.class));
        run("ttlucky test Alice knockback_blast");
        // The blast gives an upward speed of 0.6 and a horizontal speed of 1.8.
        assertEquals(0.6, alice.getVelocity().getY(), 1e-9);
        assertEquals(1.8, alice.getVelocity().setY(0).length(), 1e-9);
        run("ttlucky test Alice falling_anvil");
        // The anvil starts at y 69 above the player at y 64 and has landed at (0, 64, 0) within 6
        // ticks.
        assertEquals(69, all(FallingBlock.class).get(0).getLocation().getBlockY());
        server.tick(6);
        assertEquals(Material.ANVIL, world().getBlockAt(0, 64, 0).getType());
        run("ttlucky test Alice lava_trap");
        // The lava trap adds two temporary blocks.
        assertTrue(run("ttlucky temps").endsWith(" blocks=2 targeting=3"));
        run("ttlucky test Alice floor_collapse");
        // The floor collapse empties y 61 but leaves stone at y 59.
        assertEquals(Material.AIR, world().getBlockAt(1, 61, -1).getType());
        assertEquals(Material.STONE, world().getBlockAt(1, 59, -1).getType());
        run("ttlucky test Alice double_tnt");
        // Two TNT entities are primed, each with a 60-tick fuse.
        assertEquals(List.of(60, 60), all(Entities.TntImpl.class).stream().map(Entities.TntImpl::getFuseTicks).toList());
    }

    /**
     * Loads custom tables from lucky_outcomes.json and checks rolls, test runs, the outcome list,
     * event paging, and the fallback to the built-in table.
     */
    @Test
    void tableFromLuckyOutcomesJsonWithRollOutcomesEventsAndFallbacks() throws Exception {
        CraftPlayer alice = server.join("Alice");
        // Four outcomes are kept. ghost (unknown mob) and empty (only an unknown item) are
        // rejected, and gems keeps its good items despite nope. never is kept but counted neither
        // helpful nor harmful.
        assertEquals("LUCKY RELOAD n=4 helpful=2 harmful=1 help=100.0 harm=0.0 source=lucky_outcomes.json"
            + " bad=gems:nope,ghost:unicorn,empty:bedrockx,empty", table("""
            {"help": 100, "harm": 0, "outcomes": [
             {"id": "gems", "type": "item", "helpful": true, "weight": 3, "title": "GEMS",
              "items": [["diamond", 1000], ["minecraft:emerald", 0], ["nope", 1]]},
             {"id": "logs", "type": "preset", "preset": "wood_supply", "helpful": true, "weight": 1},
             {"id": "never", "type": "preset", "preset": "tnt", "helpful": true, "weight": -5},
             {"id": "pack", "type": "mob", "mob": "zombie", "helpful": false, "weight": 1, "count": 99},
             {"id": "ghost", "type": "mob", "mob": "unicorn", "helpful": false, "weight": 1},
             {"id": "empty", "type": "item", "helpful": true, "weight": 1, "items": [["bedrockx", 1]]}]}"""));
        String roll = run("ttlucky roll 4000");
        assertTrue(roll.startsWith("ROLL n=4000 help=4000 gems="), roll);
        int gems = Integer.parseInt(roll.split("gems=")[1].split(" ")[0]);
        // With help at 100 every roll is helpful. gems weighs 3 and logs 1 (never 0), so about
        // 3000 of 4000 rolls are gems; the window 2700 to 3300 allows for chance, and logs takes
        // the rest.
        assertTrue(gems > 2700 && gems < 3300 && roll.endsWith(" logs=" + (4000 - gems)), roll);
        assertEquals("LUCKY outcome=gems", run("ttlucky test Alice gems"));
        // The 1000 diamonds asked for yield 576, nine stacks of 64, and an emerald amount of 0
        // still gives one emerald.
        assertEquals(576, count(alice, Material.DIAMOND));
        assertEquals(1, count(alice, Material.EMERALD));
        assertEquals("GEMS", subtitle(alice));
        assertEquals("LUCKY outcome=pack", run("ttlucky test Alice pack"));
        // The pack asked for 99 zombies but only 20 appear.
        assertEquals("TEMPS mobs=20 wolves=0 golems=0 blocks=0 targeting=20", run("ttlucky temps"));
        // An outcome missing from the loaded table can still be tested by its built-in name.
        assertEquals("LUCKY outcome=golden_apple", run("ttlucky test Alice golden_apple"));
        // Each entry reads id=weight:h-or-x:n. Negative weight shows as 0.0, and n matches the
        // test runs above; the 4000 rolls add nothing.
        assertEquals("OUTCOMES n=4 help=100.0 harm=0.0 source=lucky_outcomes.json gems=3.0:h:1 logs=1.0:h:0"
            + " never=0.0:h:0 pack=1.0:x:1", run("ttlucky outcomes"));
        for (int i = 0; i < 45; i++) run("ttlucky test Alice logs");
        String events = run("ttlucky events 2");
        // The 45 log runs bring the last event to 48. "events 2" starts at event 3 but returns at
        // most 40 entries, 3 to 42, which with the two header tokens makes 42 words.
        assertTrue(events.startsWith("EVENTS last=48 3:golden_apple:help:TEST:Alice 4:logs:help:TEST:Alice "), events);
        assertTrue(events.endsWith(" 42:logs:help:TEST:Alice") && events.split(" ").length == 42, events);
        table("""
            {"help": 0, "harm": 0, "outcomes": [
             {"id": "first", "type": "item", "helpful": false, "weight": 1, "items": [["bread", 1]]},
             {"id": "other", "type": "item", "helpful": true, "weight": 1, "items": [["bread", 1]]}]}""");
        // With both help and harm at 0, all 10 rolls go to the first outcome in the table.
        assertEquals("ROLL n=10 help=0 first=10", run("ttlucky roll 10"));
        // One bad entry (x has no weight and neither entry a preset) rejects the whole file. The
        // built-in table of 80 outcomes is loaded instead and a read error is logged, as also
        // happens for text that is not JSON.
        String builtIn = "LUCKY RELOAD n=80 helpful=40 harmful=40 help=70.0 harm=30.0 source=built-in";
        assertEquals(builtIn, table("""
            {"outcomes": [{"id": "ok", "type": "preset", "helpful": true, "weight": 1},
             {"id": "x", "type": "preset", "helpful": true}]}"""));
        assertTrue(server.getLog().stream().anyMatch(l -> l.contains("lucky_outcomes.json could not be read")));
        assertEquals(builtIn, table("not json"));
        assertTrue(run("ttlucky outcomes").startsWith("OUTCOMES n=80 help=70.0 harm=30.0 source=built-in wood_supply=10.0:h:0 "));
    }

    /**
     * Lucky blocks withstand explosions and pistons. A chunk load drops entities the plug-in does
     * not track, and a tick after expiry removes the broken block, its display, the temporary mobs
     * and the cobwebs.
     */
    @Test
    void luckyBlocksSurviveBlastsAndPistonsAndLoadsAndTheTickReaps() throws Exception {
        CraftPlayer alice = server.join("Alice");
        Block one = block(run("ttlucky spawn Alice")), two = block(run("ttlucky spawn Alice"));
        // TNT one block to the side with a 1-tick fuse clears the block under the lucky glass but
        // not the glass itself.
        world().spawn(one.getLocation().add(1.5, 0, 0.5), TNTPrimed.class, t -> t.setFuseTicks(1));
        server.tick();
        assertEquals(Material.AIR, one.getRelative(0, -1, 0).getType());
        assertEquals(Material.YELLOW_STAINED_GLASS, one.getType());
        world().createExplosion(two.getLocation(), 3, false, true);
        assertEquals(Material.YELLOW_STAINED_GLASS, two.getType());
        // Piston pushes and pulls are cancelled only when the moved blocks include a lucky block.
        for (boolean lucky : new boolean[] {true, false}) {
            List<Block> moved = List.of(world().getBlockAt(5, 64, 5), lucky ? two : world().getBlockAt(6, 64, 5));
            BlockPistonExtendEvent push = new BlockPistonExtendEvent(world().getBlockAt(4, 64, 5), moved);
            BlockPistonRetractEvent pull = new BlockPistonRetractEvent(world().getBlockAt(4, 64, 5), moved);
            server.getPluginManager().callEvent(push);
            server.getPluginManager().callEvent(pull);
            assertEquals(lucky, push.isCancelled());
            assertEquals(lucky, pull.isCancelled());
        }
        run("ttlucky test Alice zombies");
        Entity display = tagged("ttlucky_1").get(0), tracked = tagged("ttlucky_mob").get(0);
        // A display tagged ttlucky and a zombie tagged ttlucky_mob, both spawned outside the
        // plug-in, test how untracked entities are handled on load.
        Entity stale = world().spawn(alice.getLocation(), ItemDisplay.class, d -> d.addScoreboardTag("ttlucky"));
        Entity untracked = world().spawn(alice.getLocation(), Zombie.class, z -> z.addScoreboardTag("ttlucky_mob"));
        display.setGlowing(true);
        server.getPluginManager().callEvent(new EntitiesLoadEvent(world().getChunkAt(0, 0), List.of(display, tracked, stale, untracked)));
        // The load event turns off glowing on the tracked display, keeps the tracked entities and
        // removes the two untracked ones.
        assertFalse(display.isGlowing());
        assertEquals(List.of(true, true, false, false), List.of(display.isValid(), tracked.isValid(), stale.isValid(), untracked.isValid()));
        // Replacing the glass with stone makes block 1 disappear on the next reap.
        one.setType(Material.STONE);
        run("ttlucky test Alice cobweb_trap");
        expireTemps();
        server.tick(20);
        // After expiry and 20 ticks only block 2 is listed, and block 1's key is gone from
        // lucky.yml.
        assertEquals("LUCKY n=1 2@world:0,64,2", run("ttlucky list"));
        assertFalse(display.isValid());
        assertFalse(tracked.isValid(), "an expired temporary mob is removed");
        assertEquals(Material.AIR, world().getBlockAt(-1, 65, -1).getType(), "an expired cobweb is cleared");
        assertFalse(Files.readString(new File(dir, "plugins/TTDragon/lucky.yml").toPath()).contains("\n  '1':"));
    }

    /**
     * Per-kind limits keep 2 golems, 6 wolves and 60 zombies, removing the oldest first.
     */
    @Test
    void perKindCapsRemoveTheOldest() {
        server.join("Alice");
        run("ttlucky test Alice iron_golem");
        Entity firstGolem = tagged("ttlucky_ally").get(0);
        // Three golems go over the limit of 2, so the first one spawned is removed.
        for (int i = 0; i < 2; i++) run("ttlucky test Alice iron_golem");
        // Four wolf runs give 8 wolves against a limit of 6, and eleven hordes go past the zombie
        // limit of 60.
        for (int i = 0; i < 4; i++) run("ttlucky test Alice wolf_bodyguards");
        for (int i = 0; i < 11; i++) run("ttlucky test Alice zombie_horde");
        assertEquals("TEMPS mobs=60 wolves=6 golems=2 blocks=0 targeting=60", run("ttlucky temps"));
        assertFalse(firstGolem.isValid());
        assertEquals(List.of(2, 6, 60), List.of(all(IronGolem.class).size(), all(Wolf.class).size(), all(Zombie.class).size()));
    }

    /**
     * When there is no room for a mob outcome, a smaller outcome runs instead, and the reply names
     * both outcomes.
     */
    @Test
    void spawnsWithoutRoomFallBack() {
        server.join("Alice");
        // a 1-high trench around the player: floor at 64 (but under the player), ceiling at 66
        fill(-10, 64, -10, 10, 64, 10, Material.STONE);
        world().getBlockAt(0, 64, 0).setType(Material.AIR);
        fill(-10, 66, -10, 10, 66, 10, Material.STONE);
        // A creeper has no room in the trench, so 8 silverfish spawn instead.
        assertEquals("LUCKY outcome=silverfish (instead of creeper)", run("ttlucky test Alice creeper"));
        assertEquals(8, all(Silverfish.class).size());
        assertEquals("LUCKY outcome=cave_spiders (instead of phantoms)", run("ttlucky test Alice phantoms"));
        assertEquals(3, all(CaveSpider.class).size());
        assertEquals("LUCKY outcome=wolf_bodyguards (instead of iron_golem)", run("ttlucky test Alice iron_golem"));
        assertEquals(2, all(Wolf.class).size());
        // 2-high room under a ceiling at 70
        fill(-10, 64, -10, 10, 66, 10, Material.AIR);
        fill(-10, 70, -10, 10, 70, 10, Material.STONE);
        // Against the stone ceiling at y 70 a ghast has no room, so blazes spawn instead.
        assertEquals("LUCKY outcome=blazes (instead of ghast)", run("ttlucky test Alice ghast"));
        assertEquals(2, all(Blaze.class).size());
        // no room at all
        fill(-10, 64, -10, 10, 69, 10, Material.STONE);
        fill(0, 64, 0, 0, 65, 0, Material.AIR);
        // With stone everywhere except the player's two blocks, both outcomes fall back to the
        // knockback blast, and no more silverfish spawn.
        assertEquals("LUCKY outcome=knockback_blast (instead of silverfish)", run("ttlucky test Alice silverfish"));
        assertEquals("LUCKY outcome=knockback_blast (instead of lava_trap)", run("ttlucky test Alice lava_trap"));
        assertEquals(8, all(Silverfish.class).size());
    }
}
