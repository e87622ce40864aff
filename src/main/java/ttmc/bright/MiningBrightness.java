package ttmc.bright;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Perpetual Night Vision for players who turned it on.
 *
 * The effect is infinite and WITHOUT particles, so it is applied once and
 * needs no refresh; the client shows no potion icon and no swirl.
 *
 * Two independent switches per player: the plain one covers the Overworld,
 * the "end" one covers the End.
 */
public final class MiningBrightness implements CommandExecutor, Listener {
    private final JavaPlugin plugin;
    /**
     * Keys are lowercased names, so a toggle matches the player whatever the case. It can also be
     * set while the player is offline.
     */
    private final Set<String> enabled = new HashSet<>();
    /**
     * Neither set covers the Nether. There want is always false, so our effect is removed.
     */
    private final Set<String> endEnabled = new HashSet<>();

    public MiningBrightness(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getCommand("ttbright").setExecutor(this);
        // Re-sync every 40 ticks, in case the effect was lost or is no longer wanted.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // 40 ticks is 2 s at 20 TPS. When a timed vanilla effect ends, ours is added at the
            // next pass, so there is up to that gap.
            for (Player p : Bukkit.getOnlinePlayers())
                update(p);
        }, 40L, 40L);
    }

    /** Only our own effect: infinite AND particle-free. A plain /effect
     *  night vision (particles) is left untouched. */
    private static boolean ours(PotionEffect e) {
        // Any infinite, particle-free night vision matches. One from another source with those
        // traits is treated as ours and may be removed.
        return e != null && e.getType().equals(PotionEffectType.NIGHT_VISION)
                && e.isInfinite() && !e.hasParticles();
    }

    private static boolean overworld(World w) {
        return w.getEnvironment() == World.Environment.NORMAL;
    }

    private static boolean end(World w) {
        return w.getEnvironment() == World.Environment.THE_END;
    }

    private void update(Player p) {
        PotionEffect cur = p.getPotionEffect(PotionEffectType.NIGHT_VISION);
        String key = p.getName().toLowerCase(Locale.ROOT);
        // A dead player never wants the effect; it is added back once update runs after respawn.
        boolean want = !p.isDead()
                && ((enabled.contains(key) && overworld(p.getWorld()))
                        || (endEnabled.contains(key) && end(p.getWorld())));
        if (want) {
            // Never overwrite a vanilla /effect night vision (it has particles
            // and its own duration) -- only add ours if NOTHING is there.
            if (cur == null)
                p
                        // infinite (-1), amplifier 0, NO particles, no ambient, no icon.
                        .addPotionEffect(new PotionEffect(
                        PotionEffectType.NIGHT_VISION,
                        PotionEffect.INFINITE_DURATION,
                        0,
                        false,
                        false,
                        false));
        } else if (ours(cur)) {
            // only ever remove what WE added.
            p.removePotionEffect(PotionEffectType.NIGHT_VISION);
        }
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        update(e.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // Deferred one tick so the check sees the respawned player rather than the state during
        // the event.
        Bukkit.getScheduler().runTask(plugin, () -> update(p));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        update(e.getPlayer());
    }

    // ttbright <player> on|off|status  |  ttbright <player> end on|off|status
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (sender instanceof Player) {
            sender.sendMessage("Console / RCON only.");
            return true;
        }
        // End toggle (independent switch; applies only while in the End).
        if (args.length == 3 && args[0].matches("[A-Za-z0-9_]{1,16}") && args[1].equals("end")) {
            // The End form is tested first: exactly three arguments with "end" second. "ttbright
            // end on" has two arguments, so it toggles a player named end.
            String key = args[0].toLowerCase(Locale.ROOT);
            switch (args[2]) {
                case "on":
                    endEnabled.add(key);
                    break;
                case "off":
                    endEnabled.remove(key);
                    break;
                case "status":
                    break;
                default:
                    sender.sendMessage("ERR usage: ttbright <player> end on|off|status");
                    return true;
            }
            // Toggles and status work for offline players too; the report then shows world=offline
            // and applied=no.
            Player p = Bukkit.getPlayerExact(args[0]);
            if (p != null)
                update(p);
            // Read after update, so applied reflects the effect just added or removed.
            PotionEffect eff = p == null ? null : p.getPotionEffect(PotionEffectType.NIGHT_VISION);
            sender.sendMessage("BRIGHTEND " + args[0] + " " + (endEnabled.contains(key) ? "on" : "off")
                    + " applied=" + (ours(eff) ? "yes" : "no")
                    + " world=" + (p == null ? "offline" : p.getWorld().getEnvironment().name().toLowerCase(Locale.ROOT)));
            return true;
        }
        // The name must be 1 to 16 letters, digits or underscores; anything else is rejected
        // before the sets change.
        if (args.length != 2 || !args[0].matches("[A-Za-z0-9_]{1,16}")) {
            sender.sendMessage("ERR usage: ttbright <player> on|off|status");
            return true;
        }
        String key = args[0].toLowerCase(Locale.ROOT);
        switch (args[1]) {
            case "on":
                enabled.add(key);
                break;
            case "off":
                enabled.remove(key);
                break;
            case "status":
                break;
            default:
                sender.sendMessage("ERR usage: ttbright <player> on|off|status");
                return true;
        }
        Player p = Bukkit.getPlayerExact(args[0]);
        if (p != null)
            update(p);
        PotionEffect eff = p == null ? null : p.getPotionEffect(PotionEffectType.NIGHT_VISION);
        sender.sendMessage("BRIGHT " + args[0] + " " + (enabled.contains(key) ? "on" : "off")
                + " applied=" + (ours(eff) ? "yes" : "no")
                + " world=" + (p == null ? "offline" : p.getWorld().getEnvironment().name().toLowerCase(Locale.ROOT)));
        return true;
    }
}
