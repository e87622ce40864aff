package ttmc.mobs;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Flying;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.util.BoundingBox;

import ttmc.dragon.TTDragon;

/** Viewer-spawned mobs (tagged "ttlive") target the nearest streamer and are immune to each
 * other's damage. Iron golems, Ender Dragons and the Warden keep their tag but are not steered.
 *
 * Ender Pearl follow: viewer mobs within 40 blocks of the pearl's departure point teleport to
 * the landing spot and target the thrower. Mobs that are about to expire stay behind. */
public final class ViewerMobs implements Listener, CommandExecutor {
  static final String TAG = "ttlive";
  // Base for the second-resolution timestamps in the born scoreboard.
  static final long EPOCH = 1_700_000_000L;
  static final double RANGE = 48.0;
  static final double PEARL_RANGE = 40.0;
  static final int PEARL_MAX = 24;

  private final JavaPlugin plugin;
  private final Set<UUID> tracked = new HashSet<>();
  private final Map<UUID, Long> lastTouch = new HashMap<>();
  private final NamespacedKey bossDue;
  private boolean pearl = true;
  private int lifetime = 60;
  private File file;
  int moved, retargeted, blockedHits;

  public ViewerMobs(JavaPlugin plugin) {
    this.plugin = plugin;
    bossDue = new NamespacedKey(plugin, "boss_due_ms");
  }

  public void enable() {
    file = new File(plugin.getDataFolder(), "mobs.yml");
    YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
    // A missing or empty mobs.yml falls back to pearl follow on and a 60 s lifetime.
    pearl = c.getBoolean("pearl_follow", true);
    lifetime = c.getInt("viewer_mob_lifetime_s", 60);
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    // The command has to be declared for this plugin, otherwise getCommand returns null.
    plugin.getCommand("ttmobs").setExecutor(this);
    // Pick up mobs that are already loaded.
    for (World w : Bukkit.getWorlds())
      for (Entity e : w.getEntities()) if (ours(e)) tracked.add(e.getUniqueId());
    // First run after 20 ticks, then every 20 ticks, which is about 1 s.
    Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
  }

  static boolean ours(Entity e) {
    return e instanceof Mob && e.getScoreboardTags().contains(TAG);
  }

  // Iron golems, Ender Dragons and the Warden are tagged too, but are not steered at the streamer.
  private static boolean managed(Entity e) {
    return ours(e) && !(e instanceof IronGolem) && !(e instanceof EnderDragon) && !(e instanceof Warden);
  }

  // Hostiles and mobs with an ATTACK_DAMAGE attribute get a target; passive mobs don't.
  private static boolean canAttack(Mob m) {
    return m instanceof Enemy || m.getAttribute(Attribute.ATTACK_DAMAGE) != null;
  }

  // ---- tracking ----

  @EventHandler
  public void onAdd(EntityAddToWorldEvent e) {
    if (ours(e.getEntity())) tracked.add(e.getEntity().getUniqueId());
  }

  @EventHandler
  public void onRemove(EntityRemoveFromWorldEvent e) {
    UUID id = e.getEntity().getUniqueId();
    // lastTouch is cleared only for ids that were tracked.
    if (tracked.remove(id)) lastTouch.remove(id);
  }

  /** Nearest living survival/adventure player within range, or null. */
  static Player streamer(Location from, double range) {
    Player best = null;
    // Distances are compared squared. Because of <=, a player exactly at range counts, and a later
    // player at an equal distance replaces the earlier one.
    double bd = range * range;
    for (Player p : from.getWorld().getPlayers()) {
      if (p.isDead()) continue;
      GameMode gm = p.getGameMode();
      if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) continue;
      double d = p.getLocation().distanceSquared(from);
      if (d <= bd) {
        bd = d;
        best = p;
      }
    }
    return best;
  }

  // ---- aggro: nearest streamer instead of nearest anything ----

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onTarget(EntityTargetLivingEntityEvent e) {
    if (!managed(e.getEntity())) return;
    // Any player target is kept, even one that streamer() would not pick.
    if (e.getTarget() instanceof Player) return; // already targeting a player
    Player p = streamer(e.getEntity().getLocation(), RANGE);
    // The cast holds because managed() implies ours(), which requires a Mob.
    if (p != null && canAttack((Mob) e.getEntity())) {
      e.setTarget(p);
      retargeted++;
    } else if (e.getTarget() != null && ours(e.getTarget())) {
      // Passive or nobody in range: viewer mobs don't target each other.
      e.setCancelled(true);
    }
  }

  /** Once a second: re-assert the nearest streamer as target; passive mobs walk toward the
   *  streamer and nudge them. Dead or unloaded mobs are dropped from tracking. */
  private void tick() {
    long now = System.currentTimeMillis();
    // Iterate over a copy because entries are removed inside the loop.
    for (UUID id : new ArrayList<>(tracked)) {
      Entity e = Bukkit.getEntity(id);
      if (!(e instanceof Mob m) || !m.isValid() || m.isDead()) {
        tracked.remove(id);
        lastTouch.remove(id);
        continue;
      }
      if (!managed(m)) continue; // golem/dragon/warden: hands off
      Player p = streamer(m.getLocation(), RANGE);
      if (p == null) continue;
      if (m instanceof Wither w) {
        // Withers target per head: aim every head at the streamer.
        for (Wither.Head head : Wither.Head.values())
          if (w.getTarget(head) != p) w.setTarget(head, p);
      } else if (canAttack(m)) {
        if (m.getTarget() != p) {
          m.setTarget(p);
          retargeted++;
        }
      } else {
        // Passive: walk toward the streamer and bump them at most every 1.5 s.
        double d = m.getLocation().distance(p.getLocation());
        // Between 1.4 and 1.6 blocks the mob neither paths nor nudges.
        if (d > 1.6) m.getPathfinder().moveTo(p, 1.25);
        if (d <= 1.4) {
          Long last = lastTouch.get(id);
          // tick runs once per second, so a 1500 ms gap lets a nudge through only every second
          // run, about every 2 s.
          if (last == null || now - last >= 1500) {
            lastTouch.put(id, now);
            p.damage(2.0, m); // a light nudge
          }
        }
      }
    }
  }

  // ---- viewer mobs never touch each other ----

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDamage(EntityDamageByEntityEvent e) {
    if (!ours(e.getEntity())) return;
    Entity damager = source(e.getDamager());
    // A null source, such as TNT with no igniter, and self-inflicted hits are left alone.
    if (damager == null || damager == e.getEntity()) return;
    // Hits from other viewer mobs are blocked unless the attacker is an iron golem.
    if (!ours(damager) || damager instanceof IronGolem) return; // golems may still hit
    e.setCancelled(true);
    blockedHits++;
  }

  /** The entity actually responsible for a hit: projectile -> shooter, TNT -> igniter,
   *  effect cloud -> source, fangs -> owner. Anything else is returned as is. */
  private static Entity source(Entity e) {
    // A shooter that is not an entity falls through, so the projectile itself is returned. It is
    // not a Mob, so the hit is allowed.
    if (e instanceof Projectile p && p.getShooter() instanceof Entity src) return src;
    if (e instanceof TNTPrimed t) return t.getSource();
    if (e instanceof AreaEffectCloud c && c.getSource() instanceof Entity src) return src;
    if (e instanceof EvokerFangs f) return f.getOwner();
    return e;
  }

  // ---- Ender Pearl follow ----

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPearl(PlayerTeleportEvent e) {
    if (!pearl || e.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL
        || e.getTo() == null) return;
    Location from = e.getFrom().clone();
    Location to = e.getTo().clone();
    // 36.0 is a squared distance, so pearls that land less than 6 blocks away are ignored.
    if (from.getWorld() != to.getWorld() || from.distanceSquared(to) < 36.0) return; // short hop
    Player host = e.getPlayer();
    // The teleport has not happened yet at MONITOR, so the follow runs on the next tick, when the
    // player stands at the destination. The cloned locations keep from and to fixed for that
    // delayed run.
    Bukkit.getScheduler().runTask(plugin, () -> follow(host, from, to));
  }

  private void follow(Player host, Location from, Location to) {
    if (!host.isOnline() || host.getWorld() != to.getWorld()) return;
    // Seconds since EPOCH, the unit of the born scores.
    long now = System.currentTimeMillis() / 1000 - EPOCH;
    Objective born = Bukkit.getScoreboardManager().getMainScoreboard().getObjective("ttlive_born");
    List<Mob> followers = new ArrayList<>();
    for (Entity e : from.getWorld().getNearbyEntities(from, PEARL_RANGE, PEARL_RANGE, PEARL_RANGE)) {
      if (!(e instanceof Mob m) || !ours(m) || e instanceof EnderDragon
          || !m.isValid() || m.isDead()) continue;
      if (m instanceof Warden && TTDragon.wardenNormal) continue;
      // Don't teleport mounts, riders or leashed mobs.
      if (m.isInsideVehicle() || !m.getPassengers().isEmpty() || m.isLeashed()) continue;
      // Skip mobs about to expire: boss timer already due, or lifetime used up (1 s margin).
      Long due = m.getPersistentDataContainer().get(bossDue, PersistentDataType.LONG);
      if (due != null) {
        // due is compared with wall-clock milliseconds.
        if (due <= System.currentTimeMillis()) continue;
      } else if (born != null) {
        Score s = born.getScore(m.getUniqueId().toString());
        // Unset score: no known birth time, the mob follows.
        if (s.isScoreSet() && now - s.getScore() >= lifetime - 1) continue;
      }
      followers.add(m);
    }
    // The closest mobs follow first.
    followers.sort(Comparator.comparingDouble(m -> m.getLocation().distanceSquared(from)));
    int n = 0;
    for (Mob m : followers) {
      // Only successful teleports count toward PEARL_MAX. Mobs with no spot or a refused teleport
      // don't use a slot.
      if (n >= PEARL_MAX) break;
      Location spot = safeSpot(m, to);
      if (spot == null) continue;
      spot.setYaw(ThreadLocalRandom.current().nextFloat() * 360f);
      // teleport returns false when it is refused; such a mob keeps its place and target.
      if (m.teleport(spot, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
        m.setFallDistance(0f); // no fall damage carried over from before the teleport
        // Target the thrower right away instead of waiting for the next tick; passive mobs,
        // iron golems and the Warden get no target.
        if (m instanceof Wither w) {
          for (Wither.Head head : Wither.Head.values()) w.setTarget(head, host);
        } else if (managed(m) && canAttack(m)) {
          m.setTarget(host);
        }
        n++;
      }
    }
    moved += n;
    if (n > 0)
      plugin.getLogger().info("TTMOBS " + n + " viewer mob(s) followed " + host.getName() + "'s Ender Pearl");
  }

  /** Up to 24 random spots 3-7 blocks around the landing point, each probed from 3 blocks
   *  above to 3 below: needs a solid, harmless floor and a box free of collisions and
   *  dangerous blocks. Flyers are placed 2-4 blocks above the floor. Null if nothing fits. */
  static Location safeSpot(Mob m, Location base) {
    World w = base.getWorld();
    ThreadLocalRandom r = ThreadLocalRandom.current();
    BoundingBox box = m.getBoundingBox();
    double hw = box.getWidthX() / 2, h = box.getHeight();
    // Flyers, including the Wither.
    boolean flyer = m instanceof Flying
        || m instanceof Wither
        || m.getType().name().matches("BAT|VEX|ALLAY|BEE|PARROT|BLAZE|BREEZE|PHANTOM");
    // At most 24 columns times 7 heights, so 168 probes.
    for (int t = 0; t < 24; t++) {
      double a = r.nextDouble(Math.TAU), rr = r.nextDouble(3.0, 7.0);
      // floor, not a cast alone, so negative coordinates round down to the correct block.
      int bx = (int) Math.floor(base.getX() + Math.cos(a) * rr);
      int bz = (int) Math.floor(base.getZ() + Math.sin(a) * rr);
      for (int dy = 3; dy >= -3; dy--) {
        int by = base.getBlockY() + dy;
        // The floor block must lie above the world minimum, and the box top must stay below the
        // build limit.
        if (by <= w.getMinHeight() + 1 || by + h >= w.getMaxHeight()) continue;
        var floor = w.getBlockAt(bx, by - 1, bz);
        Material fm = floor.getType();
        if (!fm.isSolid() || fm == Material.MAGMA_BLOCK || fm == Material.CAMPFIRE
            || fm == Material.SOUL_CAMPFIRE || fm == Material.POWDER_SNOW
            || fm.name().endsWith("_BED")) continue;
        // nextInt(3) yields 0 to 2, so flyers start 2 to 4 blocks above the floor.
        double y = flyer ? by + 2 + r.nextInt(3) : by;
        // +0.5 centres the mob in the column.
        Location cand = new Location(w, bx + 0.5, y, bz + 0.5);
        // The half-width from X is used for Z too.
        BoundingBox at = new BoundingBox(cand.getX() - hw, y, cand.getZ() - hw,
            cand.getX() + hw, y + h, cand.getZ() + hw);
        if (!w.hasCollisionsIn(at) && !dangerous(w, at)) return cand;
      }
    }
    return null;
  }

  /** True if the box touches lava, water, fire, powder snow, sweet berry bushes or cacti. */
  private static boolean dangerous(World w, BoundingBox box) {
    // Max bounds are floored and included, so a box ending exactly on a block edge also checks the
    // next block.
    for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++)
      for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++)
        for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
          Material t = w.getBlockAt(x, y, z).getType();
          if (t == Material.LAVA || t == Material.WATER || t == Material.FIRE
              || t == Material.SOUL_FIRE || t == Material.POWDER_SNOW
              || t == Material.SWEET_BERRY_BUSH || t == Material.CACTUS) return true;
        }
    return false;
  }

  @Override
  public boolean onCommand(CommandSender s, Command c, String l, String[] a) {
    if (s instanceof Player) { s.sendMessage("Console / RCON only."); return true; }
    if (a.length >= 2 && a[0].equals("pearl")) {
      // Anything other than "on", in any case, turns pearl follow off.
      pearl = a[1].equalsIgnoreCase("on");
      save();
    } else if (a.length >= 2 && a[0].equals("lifetime")) {
      // Values below 5 are raised to 5. Non-numeric input throws NumberFormatException before
      // anything is saved.
      lifetime = Math.max(5, Integer.parseInt(a[1]));
      save();
    } else if (a.length >= 2 && a[0].equals("target")) {
      // Debug: the mob's current target; a Wither reports each head.
      Entity e = Bukkit.getEntity(UUID.fromString(a[1]));
      if (e instanceof Wither w) {
        StringBuilder sb = new StringBuilder("TARGET");
        for (Wither.Head head : Wither.Head.values()) {
          LivingEntity t = w.getTarget(head);
          sb.append(' ').append(head.name().toLowerCase()).append('=')
              .append(t == null ? "-" : t.getName());
        }
        s.sendMessage(sb.toString());
      } else if (e instanceof Mob m) {
        LivingEntity t = m.getTarget();
        s.sendMessage("TARGET " + (t == null ? "-" : t.getName()));
      } else {
        s.sendMessage("TARGET none");
      }
      return true;
    }
    s.sendMessage("TTMOBS tracked=" + tracked.size() + " pearl=" + (pearl ? "on" : "off")
        + " lifetime=" + lifetime + " moved=" + moved
        + " retargeted=" + retargeted + " blocked_hits=" + blockedHits);
    return true;
  }

  private void save() {
    // A fresh configuration is used, so the file ends up holding only these two keys.
    YamlConfiguration c = new YamlConfiguration();
    c.set("pearl_follow", pearl);
    c.set("viewer_mob_lifetime_s", lifetime);
    try {
      plugin.getDataFolder().mkdirs();
      c.save(file);
    } catch (IOException ex) {
      plugin.getLogger().warning("mobs.yml not saved: " + ex);
    }
  }
}
