/*
 * Removes boss entities whose stored due time has passed, so they do not outlive their lifetime. A
 * lifetime is written into an entity's persistent data by the console command's expire action,
 * together with a uid, a spawn time and a snapshot of the accumulated frozen-server time. The
 * one-second timer and the chunk-load listener both pass tagged entities to expireIfDue. That
 * method reads the effective due time from due(), which pushes the deadline back by any frozen
 * time gathered since the snapshot. Each removal appends a record to a bounded buffer that the
 * console drains with the expired action.
 */
package ttmc.boss;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Despawns the plugin-owned boss entities (scoreboard tag {@code ttlive_boss})
 * once their lifetime has passed.
 *
 * Two independent checks:
 *   - a repeating task that asks every loaded entity "are you due?",
 *   - EntitiesLoadEvent, to check the freshly-loaded chunk.
 * Neither needs a tick: the stored ms versus the wall clock is what matters.
 */
public final class BossLifetimes implements Listener , CommandExecutor {

    private final JavaPlugin plugin;

    private final NamespacedKey kDue;
    private final NamespacedKey kSpawned;
    private final NamespacedKey kFrozenAt;
    private final NamespacedKey kUid;

    /**
     * Semicolon-joined removal records, oldest first, capped at 200 by dropping the head; every
     * access locks on the list itself.
     */
    private final java.util.List<String> expired = new java.util.ArrayList<>();

    /**
     * Total milliseconds the server tick manager was seen frozen; it only grows, and only
     * checkLoaded adds to it.
     */
    private long frozenMs;
    private long lastCheck = System.currentTimeMillis();

    public BossLifetimes(JavaPlugin plugin) {
        this.plugin = plugin;
        this.kDue = new NamespacedKey(plugin, "boss_due_ms");
        this.kSpawned = new NamespacedKey(plugin, "boss_spawned_ms");
        this.kFrozenAt = new NamespacedKey(plugin, "boss_frozen_ms");
        this.kUid = new NamespacedKey(plugin, "boss_uid");
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getCommand("ttboss").setExecutor(this);
        // Runs the scan on the main thread every 20 ticks, after a first delay of 20 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::checkLoaded, 20L, 20L);
    }

    /**
     * Returns null for entities without a due time, so callers treat them as unmanaged.
     */
    private Long due(Entity e) {
        var pdc = e.getPersistentDataContainer();
        Long d = pdc.get(kDue, PersistentDataType.LONG);
        if (d == null) return null;
        Long at = pdc.get(kFrozenAt, PersistentDataType.LONG);
        // The deadline shifts by the frozen time gathered since it was set; for example, a
        // snapshot of 5000 with frozenMs now at 35000 moves the due time 30000 ms later. A missing
        // snapshot adds nothing.
        return d + Math.max(0L, frozenMs - (at != null ? at : frozenMs));
    }

    /** @return true once the entity is actually gone. */
    private boolean expireIfDue(Entity e, String how) {
        // Guards run from cheapest to most specific, and each one returns false before anything is
        // changed.
        if (e.isDead()) return false;
        Long due = due(e);
        if (due == null) return false;
        long now = System.currentTimeMillis();
        if (now < due) return false;

        // adopted, named or leashed bosses are kept
        if (e.getScoreboardTags().contains("ttlive_adopted")) return false;
        if (e.customName() != null) return false;
        if (e instanceof org.bukkit.entity.LivingEntity le && le.isLeashed()) return false;

        // A missing uid or spawn time falls back to "?" or 0, so the record and the log line are
        // still produced.
        var pdc = e.getPersistentDataContainer();
        String uid = pdc.getOrDefault(kUid, PersistentDataType.STRING, "?");
        long spawned = pdc.getOrDefault(kSpawned, PersistentDataType.LONG, 0L);

        // riders out first.
        for (Entity p : new java.util.ArrayList<>(e.getPassengers()))
            e.removePassenger(p);
        // Passengers are ejected and the boss leaves any vehicle before removal, so nothing stays
        // attached to the removed entity.
        if (e.isInsideVehicle()) e.leaveVehicle();

        // uid;type;world;spawnSec;dueSec;nowSec;how
        String line = String.join(";",
                uid,
                e.getType().name().toLowerCase(Locale.ROOT),
                e.getWorld().getName(),
                Long.toString(spawned / 1000),
                Long.toString(due / 1000),
                Long.toString(now / 1000),
                how.replace(' ', '_'));

        // Removal comes before the record is stored, so the buffer lists only entities that were
        // actually removed.
        e.remove();

        synchronized (expired) {
            expired.add(line);
            // With 201 entries the first one is dropped, which keeps exactly 200 of the most
            // recent.
            if (expired.size() > 200)
                expired.remove(0);
        }
        plugin.getLogger().info(String.format(Locale.ROOT,
                "Gift boss %s expired (%s): spawned %ds ago, due %ds ago",
                uid, how,
                (now - spawned) / 1000,
                (now - due) / 1000));
        return true;
    }

    private void checkLoaded() {
        // accumulate server-frozen time, so pausing never runs a lifetime down.
        long wall = System.currentTimeMillis();
        try {
            // Frozen time is counted for the whole interval since the previous scan whenever the
            // server is frozen at this scan. If the tick manager throws or is unavailable, nothing
            // is added.
            if (Bukkit.getServerTickManager().isFrozen())
                frozenMs += wall - lastCheck;
        } catch (RuntimeException | NoSuchMethodError ignored) {
        }
        lastCheck = wall;

        for (World w : Bukkit.getWorlds())
            for (var entity : w.getLivingEntities()) {
                // Players are skipped even when they carry the boss tag.
                if (entity instanceof Player) continue;
                if (!entity.getScoreboardTags().contains("ttlive_boss")) continue;
                expireIfDue(entity, "timer");
            }
    }

    /**
     * LOWEST priority makes this the first of the plugin's handlers to see newly loaded entities.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
    public void onEntitiesLoad(EntitiesLoadEvent e) {
        for (Entity ent : e.getEntities()) {
            if (!ent.getScoreboardTags().contains("ttlive_boss")) continue;
            // The try sits inside the loop, so one failing entity is logged and the remaining
            // entities are still checked.
            try {
                expireIfDue(ent, "when its chunk loaded again");
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Boss lifetime check on load: " + ex);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String c, String[] a) {
        // Only the console or RCON may run this; a player gets a refusal, and true is returned so
        // no usage text is shown.
        if (sender instanceof Player) {
            sender.sendMessage("Console / RCON only.");
            return true;
        }
        String sub = a.length > 0
                ? a[0]
                : "";
        String out;
        switch (sub) {
            case "check":
                // Runs the same scan as the timer, including frozen-time accounting, immediately.
                checkLoaded();
                out = "CHECKED";
                break;
            case "expired":
                synchronized (expired) {
                    // Draining and clearing under one lock means no record is lost or returned
                    // twice.
                    out = "EXPIRED " + String.join(" ", expired);
                    expired.clear();
                }
                break;
            case "list": {
                StringBuilder sb = new StringBuilder("BOSSES");
                long now = System.currentTimeMillis();
                for (World w : Bukkit.getWorlds())
                    for (var entity : w.getLivingEntities()) {
                        // Remaining seconds come from the effective due time and go negative once
                        // it has passed but the boss was kept.
                        Long d = entity.getScoreboardTags().contains("ttlive_boss")
                                ? due(entity)
                                : null;
                        if (d == null) continue;
                        sb.append(' ')
                                .append(entity.getPersistentDataContainer().getOrDefault(
                                        kUid,
                                        PersistentDataType.STRING,
                                        "?"))
                                .append(';')
                                .append(entity.getType().name().toLowerCase(Locale.ROOT))
                                .append(';')
                                .append(w.getName())
                                .append(';')
                                .append((d - now) / 1000);
                    }
                out = sb.toString();
                break;
            }
            case "expire":
                // Exactly two arguments after the action are required, and the uid must be a tag
                // of the form ttlive_ followed by letters, digits or underscores.
                if (a.length != 3 || !a[1].matches("ttlive_[A-Za-z0-9_]+")) {
                    out = "ERR usage: ttboss expire <uid tag> <seconds>";
                    break;
                }
                long secs;
                try {
                    secs = Long.parseLong(a[2]);
                } catch (NumberFormatException nf) {
                    out = "ERR seconds";
                    break;
                }
                // The first living entity carrying the uid tag in world order is used; if several
                // carry it, the rest are ignored.
                Entity found = null;
                outer:
                for (World w : Bukkit.getWorlds())
                    for (var entity : w.getLivingEntities())
                        if (entity.getScoreboardTags().contains(a[1])) {
                            found = entity;
                            break outer;
                        }
                if (found == null) {
                    out = "NOTFOUND " + a[1];
                    break;
                }
                long atNow = System.currentTimeMillis();
                var pdc = found.getPersistentDataContainer();
                // Setting the data does not add the ttlive_boss tag, so the timer and load checks
                // only act if the entity already carries it.
                pdc.set(kUid, PersistentDataType.STRING, a[1]);
                pdc.set(kSpawned, PersistentDataType.LONG, atNow);
                // At atNow 10,000 ms and 60 seconds, the due time is 70,000 ms and the reply reads
                // due=70; zero or negative seconds make it due at the next check.
                pdc.set(kDue, PersistentDataType.LONG, atNow + secs * 1000L);
                // Snapshotting frozenMs here means frozen time gathered before this command never
                // delays this lifetime.
                pdc.set(kFrozenAt, PersistentDataType.LONG, frozenMs);
                out = "EXPIRE " + a[1] + " due=" + (atNow / 1000 + secs);
                break;
            default:
                out = "ERR usage: ttboss expire|expired|list|check";
        }
        // Every path, errors included, replies with a single line and returns true.
        sender.sendMessage(out);
        return true;
    }
}
