/*
 * Tags a pickaxe with a persistent marker and main-hand attribute modifiers. While a marked pick
 * is in the main hand of a player outside creative and spectator, each accepted block break also
 * breaks the surrounding 3x3 plane that faces the player, one tick later. The area setting is read
 * from godpick.yml in enable() and written back by the non-player ttgodpick command, which also
 * reports the held item and break speed. enable() must run before events or commands reach this
 * instance. It also publishes the instance in the static field KitTools uses to mark kit items.
 */
package ttmc.kit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

public final class GodPickaxe implements Listener, CommandExecutor {

    /**
     * Token that KitTools looks for among an item's enchantment entries; when it finds it,
     * KitTools calls mark on the stack instead of enchanting it.
     */
    public static final String SPECIAL = "kaiser_god_pickaxe";

    // Set by the last enable() so KitTools can mark the pick.
    static GodPickaxe current;

    private final JavaPlugin plugin;
    /**
     * isGodPickaxe checks only that a BYTE exists under this key; the stored value is never read.
     */
    private final NamespacedKey key;
    private final NamespacedKey speedKey;
    /**
     * Area mining starts on, and true is also the default when godpick.yml is missing or lacks the
     * entry.
     */
    private boolean area = true;
    /**
     * Assigned in enable(); the area subcommand saves to it.
     */
    private File file;
    // True while the scheduled area break runs; onBreak ignores events then.
    private boolean breaking;

    public GodPickaxe(JavaPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "god_pickaxe");
        this.speedKey = new NamespacedKey(plugin, "god_pickaxe_speed");
    }

    public void enable() {
        current = this;
        file = new File(plugin.getDataFolder(), "godpick.yml");
        // A missing file loads as an empty configuration, so area ends up true.
        area = YamlConfiguration.loadConfiguration(file).getBoolean("area_3x3", true);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getCommand("ttgodpick").setExecutor(this);
    }

    /** Mark a pickaxe ItemStack as the god pickaxe. */
    public ItemStack mark(ItemStack pick) {
        // Changes the given stack in place and returns that same object, so callers may ignore the
        // return value.
        ItemMeta meta = pick.getItemMeta();
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        meta.displayName(Component.text("God Kit Pickaxe", NamedTextColor.GOLD)
            .decoration(TextDecoration.ITALIC, false));
        meta.addAttributeModifier(Attribute.ATTACK_DAMAGE,
            new AttributeModifier(new NamespacedKey(plugin, "gp_damage"), 5.0,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
        meta.addAttributeModifier(Attribute.ATTACK_SPEED,
            new AttributeModifier(new NamespacedKey(plugin, "gp_speed"), -2.8,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
        // +2.0 scalar to the block-break speed while held in the main hand.
        meta.addAttributeModifier(Attribute.BLOCK_BREAK_SPEED,
            new AttributeModifier(speedKey, 2.0, AttributeModifier.Operation.ADD_SCALAR,
                EquipmentSlotGroup.MAINHAND));
        pick.setItemMeta(meta);
        return pick;
    }

    public boolean isGodPickaxe(ItemStack item) {
        // Null stacks and stacks without meta count as unmarked.
        return item != null && item.hasItemMeta()
            && item.getItemMeta().getPersistentDataContainer()
                .has(key, PersistentDataType.BYTE);
    }

    // Breaks the 3x3 plane around the mined block, on the next tick.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Skips events while area mode is off, and also the break events this class fires itself.
        if (breaking || !area) return;
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;
        if (!isGodPickaxe(player.getInventory().getItemInMainHand())) return;
        Block origin = event.getBlock();
        // The mined block must pass the same filter as its neighbours, so breaking a log with the
        // pick stays a single break.
        if (!breakable(origin)) return;
        // The face picks the plane: the offsets below span the two axes that are not along this
        // face.
        BlockFace face = face(player, origin);
        List<Block> targets = new ArrayList<>(8);
        // Example: face NORTH with i = -1 and j = 1 gives offset (-1, 1, 0), one block west and
        // one up, in the vertical x/y plane; UP or DOWN uses the horizontal x/z plane, and EAST or
        // WEST the z/y plane.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i == 0 && j == 0) continue;
                Block relative = switch (face) {
                    case UP, DOWN -> origin.getRelative(i, 0, j);
                    case NORTH, SOUTH -> origin.getRelative(i, j, 0);
                    default -> origin.getRelative(0, j, i);
                };
                // Blocks next to lava are left alone; the same filter runs again in the task
                // because the world can change within a tick.
                if (breakable(relative) && !touchesLava(relative)) targets.add(relative);
            }
        }
        // When no neighbour qualifies, no task is scheduled.
        if (targets.isEmpty()) return;
        // The task runs on the next tick, after the original break has finished.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have logged out or switched items before the tick; either way nothing
            // more is broken.
            if (!player.isOnline() || !isGodPickaxe(
                    player.getInventory().getItemInMainHand())) return;
            ItemStack pick = player.getInventory().getItemInMainHand();
            int broken = 0;
            // The flag makes onBreak return at once for the events fired below, so they don't
            // start their own 3x3 breaks.
            breaking = true;
            try {
                for (Block b : targets) {
                    if (!breakable(b) || touchesLava(b)) continue;
                    // Each extra block gets its own break event, so protection and logging see it.
                    BlockBreakEvent extra = new BlockBreakEvent(b, player);
                    Bukkit.getPluginManager().callEvent(extra);
                    // A listener that cancels the extra event keeps that block intact and
                    // uncounted.
                    if (extra.isCancelled()) continue;
                    // Only breaks that breakNaturally reports as successful add to the durability
                    // cost.
                    if (b.breakNaturally(pick, true, true)) {
                        broken++;
                    }
                }
            } finally {
                // Cleared in finally so an exception from a listener or a break can't leave area
                // mining off for good.
                breaking = false;
            }
            if (broken > 0) {
                // One durability point per extra block, e.g. 8 neighbours broken cost 8; the mined
                // block wears the pick through the normal break.
                player.damageItemStack(EquipmentSlot.HAND, broken);
            }
        });
    }

    private static BlockFace face(Player player, Block origin) {
        // Prefer the face the player is looking at; fall back to pitch and facing.
        RayTraceResult r = player.rayTraceBlocks(7.0);
        if (r != null && r.getHitBlock() != null && r.getHitBlock().equals(origin)
                && r.getHitBlockFace() != null) return r.getHitBlockFace();
        float pitch = player.getLocation().getPitch();
        // Pitch runs from -90 (straight up) to 90 (straight down); looking down past 50 degrees
        // means the top face is being mined.
        if (pitch > 50f) return BlockFace.UP;
        if (pitch < -50f) return BlockFace.DOWN;
        // Facing north means the block's south face is hit, hence the opposite face.
        return player.getFacing().getOppositeFace();
    }

    static boolean breakable(Block b) {
        Material t = b.getType();
        // The filter requires a pickaxe or shovel tag, a hardness above 0 and below 50 (which
        // drops instant-break and unbreakable blocks), no tile state, and no entry in the list
        // below.
        if (t.isAir() || b.isLiquid()) return false;
        if (!Tag.MINEABLE_PICKAXE.isTagged(t)
                && !Tag.MINEABLE_SHOVEL.isTagged(t)) return false;
        float h = t.getHardness();
        if (h <= 0f || h >= 50f) return false;
        if (b.getState() instanceof TileState) return false;
        return switch (t) {
            case BEDROCK, END_PORTAL_FRAME, END_PORTAL, END_GATEWAY, NETHER_PORTAL,
                 COMMAND_BLOCK, CHAIN_COMMAND_BLOCK, REPEATING_COMMAND_BLOCK, STRUCTURE_BLOCK,
                 JIGSAW, BARRIER, LIGHT, REINFORCED_DEEPSLATE, BUDDING_AMETHYST, SPAWNER,
                 TRIAL_SPAWNER, VAULT -> false;
            default -> true;
        };
    }

    private static boolean touchesLava(Block b) {
        // Checks the six face neighbours; diagonal lava does not count.
        for (BlockFace face : new BlockFace[] {BlockFace.UP, BlockFace.DOWN,
                BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            if (b.getRelative(face).getType() == Material.LAVA) return true;
        }
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // Players are refused; console, RCON and other non-player senders pass.
        if (sender instanceof Player) {
            sender.sendMessage("Console / RCON only.");
            return true;
        }
        //  ttgodpick held <player>        -> GODPICK held=0|1 item=..
        //  ttgodpick speed <p> x y z      -> GODPICK speed=.. ticks=.. block=..
        //  ttgodpick area [on|off]        -> GODPICK area=..  (no arg = report)
        if (args.length >= 1 && args[0].equals("area")) {
            // Any value other than "on", in any case, turns area off; "yes" turns it off, for
            // example.
            if (args.length >= 2) {
                area = args[1].equalsIgnoreCase("on");
                // A fresh configuration is written, so the file holds only area_3x3.
                YamlConfiguration conf = new YamlConfiguration();
                conf.set("area_3x3", area);
                try {
                    // A failed save is only logged; the in-memory setting has already changed and
                    // stays.
                    plugin.getDataFolder().mkdirs();
                    conf.save(file);
                } catch (IOException e) {
                    plugin.getLogger().warning("godpick.yml not saved: " + e);
                }
            }
            sender.sendMessage("GODPICK area=" + (area ? "on" : "off"));
            return true;
        }
        if (args.length >= 5 && args[0].equals("speed")) {
            Player player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                sender.sendMessage("FAILED No player was found");
                return true;
            }
            Block block;
            try {
                block = player.getWorld().getBlockAt(
                    Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    Integer.parseInt(args[4]));
            } catch (NumberFormatException e) {
                sender.sendMessage("FAILED bad coordinates");
                return true;
            }
            // getBreakSpeed gives the fraction of the block broken per tick for this player and
            // tool.
            float speed = block.getBreakSpeed(player);
            // Speed 1 or more breaks in the same tick (0); otherwise ticks is ceil(1/speed), e.g.
            // 0.3 gives ceil(3.33) = 4.
            int ticks = speed >= 1f ? 0 : (int) Math.ceil(1f / speed);
            sender.sendMessage("GODPICK speed=" + speed + " ticks=" + ticks
                + " block=" + block.getType().getKey().getKey()
                + " tool=" + player.getInventory().getItemInMainHand().getType().getKey().getKey());
            return true;
        }
        if (args.length >= 2 && args[0].equals("held")) {
            Player player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                sender.sendMessage("FAILED No player was found");
                return true;
            }
            ItemStack held = player.getInventory().getItemInMainHand();
            sender.sendMessage("GODPICK held=" + (isGodPickaxe(held) ? 1 : 0)
                + " item=" + held.getType().getKey().getKey()
                + " break_speed=" + player.getAttribute(Attribute.BLOCK_BREAK_SPEED).getValue());
            return true;
        }
        // Unknown subcommands, and speed or held with too few arguments, end here with the current
        // area state.
        sender.sendMessage("GODPICK area=" + (area ? "on" : "off")
            + " (usage: ttgodpick area [on|off] | held <player>)");
        return true;
    }
}
