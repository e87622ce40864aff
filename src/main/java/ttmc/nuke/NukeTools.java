/*
 * Adds a console-only command that checks a player name and an optional positive power, then
 * schedules a few delayed explosions at that player's location. The listener list and the
 * pending-blast counter are static, so every instance shares them. Each detonation calls every
 * listener, adds its blasts to the counter, and each scheduled blast takes one away, so
 * detonations that overlap add up and busy() stays true until the last one has gone off. enable()
 * empties both, so it has to run before any listener registers.
 */
package ttmc.nuke;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The console command ttnuke detonates a nuke at a player: a short series of explosions a few
 * ticks apart. Other parts hear of each detonation in a world, and can ask whether a nuke is
 * still going off.
 */
public final class NukeTools implements CommandExecutor {

    /** Blasts per detonation, and the ticks between two of them. */
    private static final int BLASTS = 3;
    /**
     * With a one-tick lead, the blasts land 1, 5 and 9 ticks after the command (1 + i * GAP for i
     * = 0, 1, 2).
     */
    private static final long GAP = 4L;

    private static final List<Consumer<World>> LISTENERS = new ArrayList<>();
    /**
     * Counts blasts that are scheduled but have not run yet, across all detonations.
     */
    private static int blastsLeft;

    private final JavaPlugin plugin;

    public NukeTools(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // Enabled before the parts that listen: the listeners and blasts of an earlier enable go.
        LISTENERS.clear();
        blastsLeft = 0;
        plugin.getCommand("ttnuke").setExecutor(this);
    }

    /** Runs the listener with the world of every later detonation, before its first blast. */
    public static void onDetonate(Consumer<World> listener) {
        LISTENERS.add(listener);
    }

    /** True from a detonation until its last blast has gone off. */
    public static boolean busy() {
        return blastsLeft > 0;
    }

    // ttnuke <player> [power]  |  ttnuke status
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (sender instanceof Player) {
            sender.sendMessage("Console / RCON only.");
            return true;
        }
        if (args.length == 1 && args[0].equals("status")) {
            sender.sendMessage("NUKE busy=" + (busy() ? 1 : 0));
            return true;
        }
        float power;
        try {
            // Power is 8 when only the player is given, and a text that does not parse becomes -1,
            // so the check below rejects it.
            power = args.length == 2 ? Float.parseFloat(args[1]) : 8f;
        } catch (NumberFormatException e) {
            power = -1;
        }
        // Written as !(power > 0) so that NaN, which is never greater than 0, fails as well as
        // zero and negatives.
        if (args.length < 1 || args.length > 2 || !(power > 0)) {
            sender.sendMessage("ERR usage: ttnuke <player> [power] | status");
            return true;
        }
        // Needs the exact player name, so a partial name gets the "no player" reply.
        Player p = Bukkit.getPlayerExact(args[0]);
        if (p == null) {
            sender.sendMessage("ERR no player " + args[0]);
            return true;
        }
        detonate(p.getLocation(), power);
        sender.sendMessage("NUKE detonated world=" + p.getWorld().getName() + " power=" + power);
        return true;
    }

    private void detonate(Location at, float power) {
        World world = at.getWorld();
        // Listeners run synchronously, before any blast is scheduled, so they hear of the world
        // before the first explosion.
        for (Consumer<World> listener : LISTENERS) listener.accept(world);
        // The counter goes up before scheduling, so busy() already reads true when the reply is
        // sent.
        blastsLeft += BLASTS;
        for (int i = 0; i < BLASTS; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The flags mean no fire but broken blocks, and each blast decrements the shared
                // counter after it explodes.
                world.createExplosion(at, power, false, true);
                blastsLeft--;
            }, 1 + i * GAP);
        }
    }
}
