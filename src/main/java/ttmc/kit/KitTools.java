/*
 * Gives kits to named online players from argument specs and cancels Warden Darkness in the End.
 * give() parses every spec into stacks first, then places them in three passes: hotbar slots,
 * armor slots, then main inventory. Displaced and unplaced items go into main slots 9 to 35, and
 * any remainder drops at the player's feet. Two listeners count cancelled and cleared Darkness
 * effects, and the -status argument reports these counts. The god pickaxe marker works only once
 * GodPickaxe.enable() has set GodPickaxe.current.
 */
package ttmc.kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public final class KitTools implements CommandExecutor, Listener {

    private final JavaPlugin plugin;
    /**
     * Counters are kept in memory per instance and are only ever incremented.
     */
    private int darkness;
    private int cleansed;

    public KitTools(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getCommand("ttkit").setExecutor(this);
    }

    // Cancels Darkness from Wardens on players in the End; Darkness from other
    // causes still applies.
    @EventHandler(ignoreCancelled = true)
    public void onPotion(EntityPotionEffectEvent event) {
        // Only the WARDEN cause is cancelled; Darkness from other causes passes.
        if (event.getCause() != EntityPotionEffectEvent.Cause.WARDEN) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getModifiedType() != PotionEffectType.DARKNESS) return;
        if (player.getWorld().getEnvironment() != World.Environment.THE_END) return;
        event.setCancelled(true);
        darkness++;
    }

    // Clears any Darkness a player carries into the End.
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // The event fires after the move, so the player's current world is the destination.
        if (player.getWorld().getEnvironment() != World.Environment.THE_END) return;
        if (!player.hasPotionEffect(PotionEffectType.DARKNESS)) return;
        player.removePotionEffect(PotionEffectType.DARKNESS);
        cleansed++;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Operators, the server console and RCON pass; other senders are refused.
        if (!sender.isOp() && !(sender instanceof ConsoleCommandSender)
                && !(sender instanceof RemoteConsoleCommandSender)) {
            sender.sendMessage("Only the console can use this.");
            return true;
        }
        String out;
        // Runtime failures such as a non-numeric count come back as a FAILED reply; for example
        // "abc" gives "FAILED java.lang.NumberFormatException: ...".
        try {
            // "-status" must be the only argument; with others it is read as a player name.
            if (args.length == 1 && args[0].equals("-status")) {
                out = "KITSTATUS darkness_suppressed=" + darkness
                    + " darkness_cleared=" + cleansed;
            } else if (args.length < 2) {
                out = "FAILED usage: ttkit <player> <item>:<count>:<place>"
                    + "[:<ench>=<lvl>,...] ...";
            } else {
                out = give(args);
            }
        } catch (RuntimeException e) {
            out = "FAILED " + e;
        }
        sender.sendMessage(out);
        return true;
    }

    private String give(String[] args) {
        // Every spec is parsed and checked before the inventory is touched, so a bad spec returns
        // without changing it.
        Player player = Bukkit.getPlayerExact(args[0]);
        if (player == null) return "FAILED No player was found";
        if (player.isDead()) return "FAILED player is dead";

        List<Part> spec = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // Limit 4 keeps everything after the third colon in part[3], e.g.
            // "diamond_pickaxe:1:h1:efficiency=5,unbreaking=3" gives four parts.
            String[] part = args[i].split(":", 4);
            if (part.length < 3) return "FAILED bad item " + args[i];
            // The minecraft: prefix keeps lookups to the vanilla namespace.
            Material material = Material.matchMaterial("minecraft:" + part[0]);
            if (material == null || !material.isItem()) {
                return "FAILED Unknown item " + part[0];
            }
            int count = Integer.parseInt(part[1]);
            String place = part[2].toLowerCase(Locale.ROOT);
            // Places are matched in lower case: h1 to h9, inv, head, chest, legs or feet.
            if (!place.matches("h[1-9]|inv|head|chest|legs|feet")) {
                return "FAILED bad place " + part[2];
            }
            // Counts below 1 become 1; counts above the stack limit stay whole here and are split
            // during placement.
            ItemStack stack = new ItemStack(material, Math.max(1, count));
            if (part.length == 4 && !part[3].isEmpty()) {
                for (String ench : part[3].split(",")) {
                    String[] kv = ench.split("=", 2);
                    // The special key marks the stack as the god pickaxe instead
                    // of enchanting it.
                    if (kv[0].equals(GodPickaxe.SPECIAL)) {
                        // If GodPickaxe was never enabled, the token is skipped and the stack is
                        // given unmarked.
                        if (GodPickaxe.current != null) GodPickaxe.current.mark(stack);
                        continue;
                    }
                    Enchantment enchantment = Registry.ENCHANTMENT.get(
                        NamespacedKey.minecraft(kv[0]));
                    if (enchantment == null) {
                        return "FAILED Unknown enchantment " + kv[0];
                    }
                    // A missing "=level" means level 1; unsafe enchanting accepts levels above the
                    // normal maximum.
                    int level = kv.length > 1 ? Integer.parseInt(kv[1]) : 1;
                    stack.addUnsafeEnchantment(enchantment, level);
                }
            }
            spec.add(new Part(stack, place));
        }

        PlayerInventory inv = player.getInventory();
        int placed = 0;
        int displaced = 0;
        List<ItemStack> leftovers = new ArrayList<>();
        List<ItemStack> extra = new ArrayList<>();
        Set<ItemStack> overflow = Collections.newSetFromMap(
            new IdentityHashMap<>());

        // Hotbar slots first; whatever sat there goes to the main inventory.
        Set<Integer> hotbarUsed = new HashSet<>();
        for (Part p : spec) {
            if (!isHotbar(p.place)) continue;
            // h1 maps to slot 0 and h9 to slot 8.
            int slot = p.place.charAt(1) - '1';
            ItemStack existing = inv.getItem(slot);
            // Only the item found before the kit touched the slot is displaced; later checks see
            // the kit's own item.
            if (existing != null && !existing.getType().isAir()
                    && !hotbarUsed.contains(slot)) {
                leftovers.add(existing);
                displaced++;
            }
            // A slot already filled by this kit is not overwritten; the rest
            // goes to the main inventory.
            for (ItemStack one : split(p.stack)) {
                if (hotbarUsed.contains(slot)) {
                    extra.add(one);
                } else {
                    inv.setItem(slot, one);
                    hotbarUsed.add(slot);
                    placed++;
                }
            }
        }
        for (Part p : spec) {
            ItemStack occupied = switch (p.place) {
                case "head" -> inv.getHelmet();
                case "chest" -> inv.getChestplate();
                case "legs" -> inv.getLeggings();
                case "feet" -> inv.getBoots();
                default -> null;
            };
            if (isHotbar(p.place) || p.place.equals("inv")) continue;
            // An occupied armor slot keeps its item, and the kit piece goes to the main inventory
            // instead.
            if (occupied != null && !occupied.getType().isAir()) {
                extra.addAll(split(p.stack));
                continue;
            }
            switch (p.place) {
                case "head" -> inv.setHelmet(p.stack);
                case "chest" -> inv.setChestplate(p.stack);
                case "legs" -> inv.setLeggings(p.stack);
                case "feet" -> inv.setBoots(p.stack);
                default -> { }
            }
            placed++;
        }
        // Items placed as "inv" are queued last, after hotbar and armor overflow.
        for (Part p : spec) {
            if (p.place.equals("inv")) extra.addAll(split(p.stack));
        }

        overflow.addAll(extra);
        // Displaced items come first in leftovers, so they get main-inventory room before kit
        // overflow.
        leftovers.addAll(extra);
        int dropped = 0;
        for (ItemStack stack : leftovers) {
            ItemStack rest = intoMain(inv, stack);
            if (rest != null) {
                // Anything that doesn't fit drops owned by the player with no pickup delay.
                player.getWorld().dropItem(player.getLocation(), rest, item -> {
                    item.setOwner(player.getUniqueId());
                    item.setPickupDelay(0);
                });
                dropped++;
            } else if (overflow.contains(stack)) {
                // A kit item stowed in the main inventory counts as placed.
                placed++;
            }
        }
        player.updateInventory();
        return "KIT ok placed=" + placed + " moved=" + displaced
            + " dropped=" + dropped;
    }

    private static boolean isHotbar(String place) {
        // The regex in give already limits the digit to 1 to 9.
        return place.length() == 2 && place.charAt(0) == 'h'
            && Character.isDigit(place.charAt(1));
    }

    private static List<ItemStack> split(ItemStack stack) {
        // Example: 130 cobblestone with a limit of 64 gives chunks of 64, 64 and 2; an amount of 0
        // gives an empty list.
        List<ItemStack> out = new ArrayList<>();
        int left = stack.getAmount();
        int max = stack.getMaxStackSize();
        while (left > 0) {
            ItemStack chunk = stack.clone();
            chunk.setAmount(Math.min(left, max));
            out.add(chunk);
            left -= chunk.getAmount();
        }
        return out;
    }

    private static ItemStack intoMain(PlayerInventory inv, ItemStack stack) {
        // Two passes over main slots 9 to 35: first top up similar non-full stacks, then fill
        // empty slots. Returns null when everything fits, or a copy holding the remainder.
        // Example: 40 arrows with 50 in slot 12 adds 14 there, and the other 26 go into the first
        // empty slot.
        int left = stack.getAmount();
        for (int slot = 9; slot < 36 && left > 0; slot++) {
            ItemStack existing = inv.getItem(slot);
            if (existing == null || existing.getType().isAir()) continue;
            if (!existing.isSimilar(stack) || existing.getAmount() >= existing.getMaxStackSize()) {
                continue;
            }
            int room = existing.getMaxStackSize() - existing.getAmount();
            int add = Math.min(left, room);
            existing.setAmount(existing.getAmount() + add);
            // The changed stack is written back into the slot.
            inv.setItem(slot, existing);
            left -= add;
        }
        for (int slot = 9; slot < 36 && left > 0; slot++) {
            ItemStack existing = inv.getItem(slot);
            if (existing == null || existing.getType().isAir()) {
                ItemStack chunk = stack.clone();
                chunk.setAmount(Math.min(left, stack.getMaxStackSize()));
                inv.setItem(slot, chunk);
                left -= chunk.getAmount();
            }
        }
        if (left <= 0) return null;
        ItemStack rest = stack.clone();
        rest.setAmount(left);
        return rest;
    }

    /**
     * One parsed spec: the built stack and its lower-cased place.
     */
    private record Part(ItemStack stack, String place) { }
}
