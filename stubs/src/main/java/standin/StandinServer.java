// Part of the stand-in for the Minecraft server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.ServerTickManager;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

/**
 * The stand-in server: a world container folder with its worlds, the plug-ins loaded from
 * plugins/, players joined from the console, and the tick loop that runs the scheduler and the
 * worlds. Tests drive it through start, loadPlugin, join, quit, tick and console.
 */
public class StandinServer implements Server {

    private final File container;
    private final String mainWorld = "world";
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    private final Map<CraftPlayer, java.util.Set<Long>> sentChunks = new java.util.HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Scheduler scheduler = new Scheduler(this);
    private final ServerTickManager tickManager = new ServerTickManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Console console = new Console();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /**
     * Only these three advancements exist, each with one criterion, unlike the game's full set.
     */
    private final List<Advancement> advancements = List.of(
            new Advancement(NamespacedKey.minecraft("story/root"), List.of("crafting_table")),
            new Advancement(NamespacedKey.minecraft("story/mine_stone"), List.of("get_stone")),
            new Advancement(NamespacedKey.minecraft("end/kill_dragon"), List.of("killed_dragon")));
    private final Deque<Runnable> later = new ArrayDeque<>();
    private final Deque<Long> tickNanos = new ArrayDeque<>();
    private final List<String> log = new ArrayList<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private int currentTick;

    private StandinServer(final File container) {
        this.container = container;
    }

    /** Starts a server in the folder: creates or loads world, world_nether and world_the_end. */
    public static StandinServer start(final File folder) {
        final StandinServer server = new StandinServer(folder.getAbsoluteFile());
        Bukkit.setServer(server);
        server.logTo();
        folder.mkdirs();
        server.createWorld(new WorldCreator(server.mainWorld));
        server.createWorld(new WorldCreator(server.mainWorld + "_nether").environment(World.Environment.NETHER));
        server.createWorld(new WorldCreator(server.mainWorld + "_the_end").environment(World.Environment.THE_END));
        return server;
    }

    /** Sends every log record to standard output and keeps its text for tests. */
    private void logTo() {
        LogManager.getLogManager().reset();
        final Logger root = Logger.getLogger("");
        root.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord r) {
                final String text = (r.getLoggerName() == null || r.getLoggerName().isEmpty() ? ""
                        : "[" + r.getLoggerName() + "] ") + r.getMessage();
                synchronized (log) {
                    log.add(text);
                }
                System.out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                        + r.getLevel() + "]: " + text + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    /** Every log line so far, "[Logger] message". */
    public List<String> getLog() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    public String mainWorldName() {
        return mainWorld;
    }

    // ---- plug-ins ----------------------------------------------------------

    /** Loads and enables every plug-in jar in plugins/. */
    public void loadPlugins() {
        final File[] jars = new File(container, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order, without the depend and softdepend ordering or the onLoad
        // step that Bukkit applies before enabling.
        Arrays.sort(jars);
        for (final File jar : jars) {
            try {
                final URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                        StandinServer.class.getClassLoader());
                loadPlugin(loader, loader.findResource("plugin.yml"));
            } catch (final IOException | ReflectiveOperationException | RuntimeException e) {
                Logger.getLogger("").log(java.util.logging.Level.SEVERE, "Could not load " + jar.getName(), e);
            }
        }
    }

    /** Loads the plug-in whose plugin.yml the class loader finds (a test's class path), and enables it. */
    public JavaPlugin loadPlugin(final ClassLoader loader) {
        try {
            return loadPlugin(loader, loader.getResource("plugin.yml"));
        } catch (final IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load the plug-in", e);
        }
    }

    private JavaPlugin loadPlugin(final ClassLoader loader, final URL description)
            throws IOException, ReflectiveOperationException {
        if (description == null) throw new IOException("no plugin.yml");
        final Map<?, ?> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        }
        final String name = (String) yml.get("name");
        final JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        final Map<String, PluginCommand> own = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (final Object command : declared.keySet()) {
                final PluginCommand c = new PluginCommand((String) command, plugin);
                own.put(c.getName(), c);
                // Only command names are registered, in lower case; aliases from plugin.yml are
                // not read, unlike Bukkit.
                commands.put(c.getName().toLowerCase(Locale.ROOT), c);
            }
        }
        plugin.init(name, new File(new File(container, "plugins"), name), own);
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name);
        try {
            plugin.onEnable();
        } catch (final RuntimeException | LinkageError e) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error enabling " + name, e);
        }
        return plugin;
    }

    /** Disables the plug-ins (last loaded first) and saves the worlds. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            final JavaPlugin plugin = plugins.get(i);
            plugin.getLogger().info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (final RuntimeException | LinkageError e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error disabling " + plugin.getName(), e);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        }
        plugins.clear();
        for (final StandinWorld w : worlds.values()) w.save();
    }

    // ---- players -----------------------------------------------------------

    /** A player joins at the main world's spawn, in survival; an online player is returned as is. */
    public CraftPlayer join(final String name) {
        final CraftPlayer online = players.get(name.toLowerCase(Locale.ROOT));
        if (online != null) return online;
        final StandinWorld world = worlds.get(mainWorld);
        final CraftPlayer player = new CraftPlayer(world, world.getSpawnLocation(), name);
        players.put(name.toLowerCase(Locale.ROOT), player);
        world.addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves; false when nobody of that name is online. */
    public boolean quit(final String name) {
        final CraftPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) return false;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(name.toLowerCase(Locale.ROOT));
        sentChunks.remove(player);
        player.setOnline(false);
        player.remove();
        return true;
    }

    /** A player's health reached zero: it is dead until it respawns. */
    public void playerDied(final CraftPlayer player) {
        if (player.isDead()) return;
        player.setLastDeathLocation(player.getLocation());
        player.markDead(true);
        pluginManager.callEvent(new PlayerDeathEvent(player));
    }

    /**
     * The dead player clicks respawn, or a player leaves the end credits (the exit portal's
     * respawn): at its respawn point when set, else the main world's spawn.
     */
    public void respawn(final CraftPlayer player) {
        final boolean credits = player.getHandle().wonGame;
        player.getHandle().wonGame = false;
        final Location bed = player.getRespawnLocation();
        final Location at = bed != null ? bed : worlds.get(mainWorld).getSpawnLocation();
        final PlayerRespawnEvent event = new PlayerRespawnEvent(player, at, bed != null, false,
                credits ? PlayerRespawnEvent.RespawnReason.END_PORTAL : PlayerRespawnEvent.RespawnReason.DEATH);
        pluginManager.callEvent(event);
        player.markDead(false);
        player.setHealth(20);
        player.teleport(event.getRespawnLocation());
    }

    /** Sends each online player the chunks within its view distance it was not sent yet. */
    private void sendChunks() {
        for (final CraftPlayer p : List.copyOf(players.values())) {
            final java.util.Set<Long> sent = sentChunks.computeIfAbsent(p, k -> new java.util.HashSet<>());
            final World w = p.getWorld();
            final int cx = p.getLocation().getBlockX() >> 4;
            final int cz = p.getLocation().getBlockZ() >> 4;
            final int r = p.getSendViewDistance();
            for (int x = cx - r; x <= cx + r; x++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    final long key = ((long) w.getUID().hashCode() << 42) ^ ((long) x << 21) ^ (z & 0x1fffffL);
                    // Each chunk fires the event once for as long as the player stays online, even
                    // after the player walks away and comes back; Paper fires it again whenever a
                    // chunk is sent again.
                    if (sent.add(key)) pluginManager.callEvent(new PlayerChunkLoadEvent(w.getChunkAt(x, z), p));
                }
            }
        }
    }

    // ---- ticking and the console -------------------------------------------

    /** Runs code at the start of the next tick, as a completion from another thread would. */
    public void later(final Runnable task) {
        later.add(task);
    }

    /** Runs one tick: pending completions, the scheduler, the worlds, then chunk sending. */
    public void tick() {
        final long start = System.nanoTime();
        currentTick++;
        for (int n = later.size(); n > 0; n--) later.poll().run();
        scheduler.tick(currentTick);
        for (final StandinWorld w : List.copyOf(worlds.values())) w.tick(tickManager.isFrozen());
        sendChunks();
        tickNanos.add(System.nanoTime() - start);
        if (tickNanos.size() > 100) tickNanos.poll();
    }

    public void tick(final int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /**
     * Runs one console line: "join NAME", "quit NAME", "stop", or a command; returns the lines
     * the console was sent meanwhile.
     */
    public List<String> console(final String line) {
        final int mark = console.replies().size();
        final String[] words = line.trim().split("\\s+");
        if (words[0].equals("join") && words.length == 2) {
            join(words[1]);
            console.sendMessage(words[1] + " joined the game");
        } else if (words[0].equals("quit") && words.length == 2) {
            console.sendMessage(quit(words[1]) ? words[1] + " left the game" : "No player " + words[1]);
        } else if (words[0].equals("stop")) {
            stop();
        } else if (!words[0].isEmpty()) {
            dispatchCommand(console, line.trim());
        }
        final List<String> all = console.replies();
        return List.copyOf(all.subList(mark, all.size()));
    }

    /** The plug-ins' commands, and of the vanilla ones "execute in KEY run gamerule RULE VALUE". */
    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        final String[] words = commandLine.trim().split("\\s+");
        if (words.length == 7 && words[0].equals("execute") && words[1].equals("in") && words[3].equals("run")
                && words[4].equals("gamerule")) {
            for (final StandinWorld w : worlds.values()) {
                if (w.getKey().asString().equals(words[2])) {
                    w.setGameRule(words[5], words[6]);
                    sender.sendMessage("Gamerule " + words[5] + " is now set to: " + words[6]);
                    return true;
                }
            }
            sender.sendMessage("Unknown dimension " + words[2]);
            return false;
        }
        final PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Starts a server in the current folder with the plug-ins of plugins/ and runs it at 20 ticks a second. */
    public static void main(final String[] args) throws InterruptedException {
        final StandinServer server = start(new File("."));
        server.loadPlugins();
        Logger.getLogger("").info("Done: " + server.plugins.size() + " plug-in(s) enabled; type join NAME, quit NAME, stop");
        final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) lines.add(l);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String l = lines.poll(); l != null; l = lines.poll()) {
                if (l.isBlank()) continue;
                server.console(l);
                if (l.trim().equals("stop")) {
                    System.out.println("Server stopped");
                    return;
                }
            }
            server.tick();
            next += 50_000_000L;
            final long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    // ---- Server ------------------------------------------------------------

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public ServerTickManager getServerTickManager() { return tickManager; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public int getCurrentTick() { return currentTick; }

    /** The mean length of the last 100 ticks, in milliseconds. */
    @Override
    public double getAverageTickTime() {
        return tickNanos.stream().mapToLong(Long::longValue).average().orElse(0) / 1_000_000.0;
    }

    /**
     * Fixed at 10; Bukkit reads it from the server's settings.
     */
    @Override public int getViewDistance() { return 10; }
    @Override public File getWorldContainer() { return container; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(final String name) { return worlds.get(name); }

    @Override
    public World getWorld(final UUID uid) {
        for (final StandinWorld w : worlds.values()) {
            if (w.getUID().equals(uid)) return w;
        }
        return null;
    }

    /** The loaded world of that name, or the world loaded from (or created in) its folder. */
    @Override
    public World createWorld(final WorldCreator creator) {
        final StandinWorld loaded = worlds.get(creator.name());
        if (loaded != null) return loaded;
        // No WorldInitEvent or WorldLoadEvent is fired here, unlike Bukkit when it loads a world.
        final StandinWorld w = new StandinWorld(this, new File(container, creator.name()), creator.environment(),
                creator.seed());
        worlds.put(w.getName(), w);
        return w;
    }

    /** Refused for the main world and for a world with players in it. */
    @Override
    public boolean unloadWorld(final World world, final boolean save) {
        if (!(world instanceof StandinWorld w) || worlds.get(w.getName()) != w || w.getName().equals(mainWorld)
                || !w.getPlayers().isEmpty()) {
            return false;
        }
        // The event's cancellation is not checked, so the world unloads anyway; Bukkit returns
        // false when a listener cancels it.
        pluginManager.callEvent(new WorldUnloadEvent(w));
        w.unload(save);
        worlds.remove(w.getName());
        return true;
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public Player getPlayer(final UUID id) {
        for (final CraftPlayer p : players.values()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override public Player getPlayerExact(final String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Entity getEntity(final UUID id) {
        for (final StandinWorld w : worlds.values()) {
            final Entity e = w.entity(id);
            if (e != null) return e;
        }
        return null;
    }

    @Override public BlockData createBlockData(final Material material) { return material.createBlockData(); }

    @Override
    public BossBar createBossBar(final String title, final BarColor color, final BarStyle style,
            final BarFlag... flags) {
        final BossBar bar = new BossBar(title, color, style, flags);
        bossBars.add(bar);
        return bar;
    }

    /** Every boss bar created so far, oldest first. */
    public List<BossBar> getBossBars() {
        return List.copyOf(bossBars);
    }

    @Override public Iterator<Advancement> advancementIterator() { return advancements.iterator(); }
}
