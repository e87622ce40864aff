package ttmc.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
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

class LuckyBlocksTest extends PluginTest {

    World world() { return server.getWorld("world"); }

    void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++)
            world().getBlockAt(x, y, z).setType(m);
    }

    List<Entity> tagged(String tag) {
        return world().getEntities().stream().filter(e -> e.getScoreboardTags().contains(tag)).toList();
    }

    <T extends Entity> List<T> all(Class<T> type) { return List.copyOf(world().getEntitiesByClass(type)); }

    Block block(String spawnReply) {
        String[] at = spawnReply.split(" at=")[1].split(" ")[0].split(",");
        return world().getBlockAt(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
    }

    String subtitle(CraftPlayer p) { return ((TextComponent) p.getTitles().getLast().subtitle()).content(); }

    int count(CraftPlayer p, Material m) {
        int n = 0;
        for (ItemStack s : p.getInventory().getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    String table(String json) throws Exception {
        Files.writeString(new File(dir, "plugins/TTDragon/lucky_outcomes.json").toPath(), json);
        return run("ttlucky reload");
    }

    void restart() {
        server.stop();
        server = StandinServer.start(dir);
        server.loadPlugin(getClass().getClassLoader());
    }

    @Test
    void spawnPlacesGlassAndDisplayKeptInLuckyYmlAndClears() throws Exception {
        assertEquals("LUCKY wait offline", run("ttlucky spawn Alice"));
        server.join("Alice");
        String reply = run("ttlucky spawn Alice Some Viewer");
        assertEquals("LUCKY spawned id=1 at=0,64,3 world=world pack=off", reply);
        assertEquals(Material.YELLOW_STAINED_GLASS, block(reply).getType());
        ItemDisplay display = (ItemDisplay) tagged("ttlucky_1").get(0);
        assertEquals(List.of("kaiser_lucky"), display.getItemStack().getItemMeta().getCustomModelDataComponent().getStrings());
        assertEquals(new Location(world(), 0.5, 64.5, 3.5), display.getLocation());
        assertTrue(run("ttlucky spawn Alice").startsWith("LUCKY spawned id=2 "));
        assertEquals("LUCKY n=2 1@world:0,64,3 2@world:0,64,2", run("ttlucky list"));
        server.tick(20);
        assertTrue(Files.readString(new File(dir, "plugins/TTDragon/lucky.yml").toPath()).contains("viewer: Some Viewer"));
        assertEquals("LUCKY outcome=cobweb_trap", run("ttlucky test Alice cobweb_trap"));
        world().getBlockAt(1, 64, 1).setType(Material.STONE); // a cobweb changed since is kept
        restart();
        assertEquals("LUCKY n=2 1@world:0,64,3 2@world:0,64,2", run("ttlucky list"));
        assertEquals(Material.AIR, world().getBlockAt(-1, 65, -1).getType());
        assertEquals(Material.STONE, world().getBlockAt(1, 64, 1).getType());
        assertTrue(run("ttlucky spawn Alice").startsWith("LUCKY wait offline"));
        server.join("Alice");
        assertTrue(run("ttlucky spawn Alice").startsWith("LUCKY spawned id=3 "));
        assertEquals("LUCKY cleared 3", run("ttlucky clear"));
        assertEquals(Material.AIR, world().getBlockAt(0, 64, 3).getType());
        assertEquals(List.of(), tagged("ttlucky"));
        assertEquals("LUCKY n=0", run("ttlucky list"));
        fill(-7, 64, -7, 7, 66, 7, Material.STONE);
        assertEquals("LUCKY wait no_space", run("ttlucky spawn Alice"));
    }

    @Test
    void breakingUsingActivatingAndTestingRunOutcomes() {
        CraftPlayer alice = server.join("Alice");
        Block one = block(run("ttlucky spawn Alice Bob")), two = block(run("ttlucky spawn Alice"));
        block(run("ttlucky spawn Alice"));
        BlockBreakEvent brk = new BlockBreakEvent(one, alice);
        server.getPluginManager().callEvent(brk);
        assertFalse(brk.isDropItems());
        assertEquals("EVENTS last=0", run("ttlucky events"));
        server.tick();
        assertTrue(run("ttlucky events").matches("EVENTS last=1 1:\\w+:(help|harm):Bob:Alice"), run("ttlucky events"));
        assertEquals(Material.AIR, one.getType());
        assertEquals(List.of(), tagged("ttlucky_1"));
        PlayerInteractEvent off = new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, two, EquipmentSlot.OFF_HAND);
        server.getPluginManager().callEvent(off);
        assertFalse(off.isCancelled());
        PlayerInteractEvent use = new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, two, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(use);
        assertTrue(use.isCancelled());
        assertTrue(run("ttlucky events 1").matches("EVENTS last=2 2:\\w+:(help|harm)::Alice"), run("ttlucky events 1"));
        assertTrue(run("ttlucky activate 3 Alice").matches("LUCKY activated id=3 event=3:\\w+:(help|harm)::Alice"));
        assertEquals("ERR unknown lucky block or player", run("ttlucky activate 3 Alice"));
        assertEquals("LUCKY n=0", run("ttlucky list"));
        assertEquals("LUCKY outcome=wood_supply", run("ttlucky test Alice wood_supply"));
        assertEquals(32, count(alice, Material.OAK_LOG));
        assertEquals("32 OAK LOGS", subtitle(alice));
        assertEquals(Sound.ENTITY_PLAYER_LEVELUP, alice.getSounds().get(alice.getSounds().size() - 2).sound());
        assertTrue(run("ttlucky events 3").endsWith(" 4:wood_supply:help:TEST:Alice"));
        assertEquals("ERR unknown outcome nothing", run("ttlucky test Alice nothing"));
        assertEquals("ERR no live player", run("ttlucky test Bob"));
    }

    @Test
    void namedOutcomesOfEachKind() {
        CraftPlayer alice = server.join("Alice");
        for (int i = 0; i < 36; i++) alice.getInventory().addItem(new ItemStack(Material.STONE, 64));
        run("ttlucky test Alice diamonds");
        assertEquals(0, count(alice, Material.DIAMOND));
        assertEquals(3, all(Item.class).get(0).getItemStack().getAmount());
        run("ttlucky test Alice iron_armor_piece");
        List<ItemStack> worn = java.util.Arrays.stream(alice.getInventory().getArmorContents()).filter(a -> a != null).toList();
        assertEquals(1, worn.size());
        assertEquals(worn.get(0).getType().name().replace('_', ' '), subtitle(alice));
        run("ttlucky test Alice wolf_bodyguards");
        run("ttlucky test Alice iron_golem");
        assertEquals(2, all(Entities.WolfImpl.class).stream().filter(w -> w.isTamed() && w.getOwner() == alice && !w.isSitting()).count());
        assertTrue(all(Entities.IronGolemImpl.class).get(0).isPlayerCreated());
        assertEquals(3, tagged("ttlucky_ally").size());
        run("ttlucky test Alice zombies");
        assertEquals(3, all(Entities.ZombieImpl.class).stream().filter(z -> z.getTarget() == alice && z.isAdult()).count());
        assertEquals("TEMPS mobs=3 wolves=2 golems=1 blocks=0 targeting=3", run("ttlucky temps"));
        run("ttlucky test Alice arrow_volley");
        assertEquals(6, all(Entities.ArrowImpl.class).stream().filter(a -> a.getPickupStatus() == AbstractArrow.PickupStatus.DISALLOWED).count());
        run("ttlucky test Alice lightning");
        assertTrue(all(LightningStrike.class).get(0).getLocation().distance(alice.getLocation()) < 1.5);
        server.tick(3);
        assertEquals(List.of(), all(LightningStrike.class));
        run("ttlucky test Alice knockback_blast");
        assertEquals(0.6, alice.getVelocity().getY(), 1e-9);
        assertEquals(1.8, alice.getVelocity().setY(0).length(), 1e-9);
        run("ttlucky test Alice falling_anvil");
        assertEquals(69, all(FallingBlock.class).get(0).getLocation().getBlockY());
        server.tick(6);
        assertEquals(Material.ANVIL, world().getBlockAt(0, 64, 0).getType());
        run("ttlucky test Alice lava_trap");
        assertTrue(run("ttlucky temps").endsWith(" blocks=2 targeting=3"));
        run("ttlucky test Alice floor_collapse");
        assertEquals(Material.AIR, world().getBlockAt(1, 61, -1).getType());
        assertEquals(Material.STONE, world().getBlockAt(1, 59, -1).getType());
        run("ttlucky test Alice double_tnt");
        assertEquals(List.of(60, 60), all(Entities.TntImpl.class).stream().map(Entities.TntImpl::getFuseTicks).toList());
    }
}
