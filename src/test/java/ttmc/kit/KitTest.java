/*
 * Drives the ttkit command through the shared PluginTest server and checks the inventory it leaves
 * behind. A kit token has the form item:count:place, with an optional comma list of enchantments
 * after it. A place is a hotbar slot such as h1, head for the helmet, or inv for the main
 * inventory. The tests cover stacks split across slots, a check that writes nothing when any token
 * or the player is rejected, items already in the way, and a potion listener that keeps warden
 * darkness off players in the End.
 */
package ttmc.kit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.Entities;
import ttmc.PluginTest;

class KitTest extends PluginTest {

    @Test
    void kitFillsHotbarArmourAndInventory() {
        PlayerInventory inv = server.join("Alice").getInventory();
        // Seven stacks are placed: the pickaxe, the helmet, two torch stacks and three stone
        // stacks. The extra comma entry after efficiency=7 names the god pickaxe, which gives the
        // display name and the godpick reply below.
        assertEquals("KIT ok placed=7 moved=0 dropped=0", run("ttkit Alice diamond_pickaxe:1:h1:efficiency=7,"
            + "kaiser_god_pickaxe diamond_helmet:1:head:protection=4 stone:130:inv torch:70:h2"));
        // h1 maps to hotbar slot 0, so h2 is slot 1.
        ItemStack pick = inv.getItem(0);
        assertEquals(Material.DIAMOND_PICKAXE, pick.getType());
        assertEquals(7, pick.getEnchantmentLevel(Enchantment.EFFICIENCY));
        assertTrue(pick.getItemMeta().hasDisplayName());
        assertEquals("GODPICK held=1 item=diamond_pickaxe break_speed=3.0", run("ttgodpick held Alice"));
        assertEquals(4, inv.getHelmet().getEnchantmentLevel(Enchantment.PROTECTION));
        // The 70 torches split at the stack size of 64: 64 stay in h2 and the 6 left over go to
        // slot 9, the first main inventory slot. The 130 stone for inv then follow from slot 10 as
        // 64, 64 and 2.
        assertEquals(new ItemStack(Material.TORCH, 64), inv.getItem(1));
        assertEquals(new ItemStack(Material.TORCH, 6), inv.getItem(9));
        assertEquals(new ItemStack(Material.STONE, 64), inv.getItem(10));
        assertEquals(new ItemStack(Material.STONE, 64), inv.getItem(11));
        assertEquals(new ItemStack(Material.STONE, 2), inv.getItem(12));
    }

    @Test
    void everyFailedReplyLeavesTheInventoryAsItWas() {
        CraftPlayer alice = server.join("Alice");
        run("ttkit Alice stone:1:h1 iron_helmet:1:head");
        // Snapshot taken after a good kit, so the check at the end shows that no failed reply
        // below changed anything.
        ItemStack[] before = alice.getInventory().getContents();
        // Each case opens with a valid dirt token, so the reply proves that every token is checked
        // before any item is placed. wall_torch is a block with no item form and is refused like
        // an unknown name.
        for (String[] c : List.of(
                new String[] {"dirt:1:h2 bogus:1:h3", "FAILED Unknown item bogus"},
                new String[] {"dirt:1:h2 wall_torch:1:h3", "FAILED Unknown item wall_torch"},
                new String[] {"dirt:1:h2 dirt:1:h0", "FAILED bad place h0"},
                new String[] {"dirt:1:h2 dirt:1", "FAILED bad item dirt:1"},
                new String[] {"dirt:1:h2 diamond_sword:1:h3:sharpness=5,nope=1", "FAILED Unknown enchantment nope"})) {
            assertEquals(c[1], run("ttkit Alice " + c[0]));
        }
        assertEquals("FAILED No player was found", run("ttkit Bob dirt:1:h2"));
        // Health 0 leaves Alice online but dead, which gives the dead-player reply rather than the
        // not-found one.
        alice.setHealth(0);
        assertEquals("FAILED player is dead", run("ttkit Alice dirt:1:h2"));
        assertArrayEquals(before, alice.getInventory().getContents());
    }

    /**
     * Slot 0 holds dirt, an iron helmet is worn, slot 9 has 60 stone and slots 10 to 33 are full
     * of cobblestone, so only slots 34 and 35 of the main inventory are free.
     */
    @Test
    void displacedWornAndOverflowItems() {
        CraftPlayer alice = server.join("Alice");
        PlayerInventory inv = alice.getInventory();
        inv.setItem(0, new ItemStack(Material.DIRT, 5));
        inv.setHelmet(new ItemStack(Material.IRON_HELMET));
        inv.setItem(9, new ItemStack(Material.STONE, 60));
        for (int slot = 10; slot < 34; slot++) inv.setItem(slot, new ItemStack(Material.COBBLESTONE, 64));
        // The dirt pushed out of h1 is the one move and lands in slot 34. The worn iron helmet is
        // kept, so the diamond helmet is dropped. Stone beyond the 64 in h2 tops slot 9 up from 60
        // to 64 and puts the last 2 in slot 35. With the main inventory then full, the 20 pearls
        // fall as 16 and 4 by their stack size, which makes three drops.
        assertEquals("KIT ok placed=3 moved=1 dropped=3",
            run("ttkit Alice diamond_sword:1:h1 diamond_helmet:1:head stone:70:h2 ender_pearl:20:inv"));
        assertEquals(Material.DIAMOND_SWORD, inv.getItem(0).getType());
        assertEquals(new ItemStack(Material.STONE, 64), inv.getItem(1));
        assertEquals(Material.IRON_HELMET, inv.getHelmet().getType());
        assertEquals(new ItemStack(Material.DIRT, 5), inv.getItem(34));
        assertEquals(new ItemStack(Material.STONE, 64), inv.getItem(9));
        assertEquals(new ItemStack(Material.STONE, 2), inv.getItem(35));
        // Every drop is owned by Alice, can be picked up at once and lies at her position.
        List<ItemStack> dropped = alice.getWorld().getEntitiesByClass(Item.class).stream().map(i -> {
            Entities.ItemImpl item = (Entities.ItemImpl) i;
            assertEquals(alice.getUniqueId(), item.getOwner());
            assertEquals(0, item.getPickupDelay());
            assertTrue(item.getLocation().distance(alice.getLocation()) < 0.01);
            return item.getItemStack();
        }).toList();
        assertEquals(List.of(new ItemStack(Material.DIAMOND_HELMET), new ItemStack(Material.ENDER_PEARL, 16),
            new ItemStack(Material.ENDER_PEARL, 4)), dropped);
    }

    /**
     * Darkness is refused only when the cause is WARDEN, the effect is DARKNESS and the player is
     * in the End. An effect she already has is kept in the Nether and stripped when she arrives in
     * the End.
     */
    @Test
    void wardenDarknessIsKeptOffPlayersInTheEnd() {
        CraftPlayer alice = server.join("Alice");
        assertFalse(potion(alice, PotionEffectType.DARKNESS, EntityPotionEffectEvent.Cause.WARDEN));
        alice.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 200, 0));
        alice.teleport(new Location(server.getWorld("world_nether"), 0.5, 70, 0.5));
        assertTrue(alice.hasPotionEffect(PotionEffectType.DARKNESS));
        World end = server.getWorld("world_the_end");
        alice.teleport(new Location(end, 0.5, 70, 0.5));
        assertFalse(alice.hasPotionEffect(PotionEffectType.DARKNESS));
        assertTrue(potion(alice, PotionEffectType.DARKNESS, EntityPotionEffectEvent.Cause.WARDEN));
        assertFalse(potion(alice, PotionEffectType.DARKNESS, EntityPotionEffectEvent.Cause.PLUGIN));
        assertFalse(potion(alice, PotionEffectType.NIGHT_VISION, EntityPotionEffectEvent.Cause.WARDEN));
        // As op, Alice may run the status flag. Each counter reads 1: one warden event suppressed
        // and one existing effect cleared.
        alice.setOp(true);
        server.dispatchCommand(alice, "ttkit -status");
        assertEquals("KITSTATUS darkness_suppressed=1 darkness_cleared=1", alice.getMessages().getLast());
        assertNull(alice.getPotionEffect(PotionEffectType.DARKNESS));
    }

    /**
     * Fires a constructed potion event through the plugin manager and returns whether any listener
     * cancelled it.
     */
    private boolean potion(CraftPlayer p, PotionEffectType type, EntityPotionEffectEvent.Cause cause) {
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(p, type, cause);
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
