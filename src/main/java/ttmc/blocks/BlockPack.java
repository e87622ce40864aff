package ttmc.blocks;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Monta o resource pack da Block Destruction a partir dos arquivos do
 * plugin, serve por um servidor HTTP local e acompanha quais players o
 * carregaram. Ligado ou nao fica salvo em blocks.yml.
 */
public final class BlockPack implements Listener {
    private final JavaPlugin plugin;
    private final File cfgFile;
    /**
     * UUIDs whose client reported SUCCESSFULLY_LOADED for the current packId; cleared on join, on
     * quit and on any failure status.
     */
    private final Set<UUID> loaded = new HashSet<>();
    /**
     * Count of DISCARDED responses per player; it is reset only on join, so the three-retry cap
     * applies per session.
     */
    private final Map<UUID, Integer> reoffers = new HashMap<>();
    private boolean enabled;
    private byte[] pack;
    private byte[] sha1;
    private UUID packId;
    private String url;
    private HttpServer http;
    private String error = "";

    public BlockPack(JavaPlugin plugin) {
        this.plugin = plugin;
        this.cfgFile = new File(plugin.getDataFolder(), "blocks.yml");
    }

    public void enable() {
        // False when blocks.yml or the key is absent, so the pack starts off.
        this.enabled = YamlConfiguration.loadConfiguration(cfgFile).getBoolean("enabled", false);
        try {
            build();
        } catch (Exception e) {
            error = e.toString();
            plugin.getLogger().warning("Block Destruction pack not available (" + e + "): plain look and titles");
        }
        // Registered even when the build failed; offer() and onStatus check pack and packId, so no
        // offer is sent.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void disable() {
        if (http != null) http.stop(0);
    }

    public boolean enabled() { return enabled; }

    /** Liga/desliga o pack no servidor. Persiste em blocks.yml. */
    public void setEnabled(boolean on) {
        // Returning early avoids rewriting the file and re-offering to every online player when
        // nothing changes.
        if (on == enabled) return;
        enabled = on;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(cfgFile);
        cfg.set("enabled", on);
        try {
            plugin.getDataFolder().mkdirs();
            cfg.save(cfgFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save blocks.yml: " + e);
        }
        // Only turning on pushes offers; turning off sends nothing to clients and just makes later
        // offer() calls return.
        if (on) for (Player p : Bukkit.getOnlinePlayers()) offer(p);
    }

    public boolean loaded(Player p) { return p != null && loaded.contains(p.getUniqueId()); }

    public String state(Player p) {
        // Checked before enabled, so a failed build reads "none" whatever the flag says.
        if (pack == null) return "none";
        if (!enabled) return "off";
        return loaded(p) ? "loaded" : "offered";
    }

    public String error() { return error; }

    private void offer(Player p) {
        if (pack == null || !enabled || !p.isOnline()) return;
        // The same packId on every offer lets the client treat a re-offer as the same pack; false
        // means the client is not forced to accept.
        p.addResourcePack(packId, url, sha1,
            "Maple Forge: Lucky Blocks and Block Destruction titles (made on this PC)", false);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        loaded.remove(p.getUniqueId());
        reoffers.remove(p.getUniqueId());
        if (pack == null || !enabled) return;
        // Waits 50 ticks after join before offering.
        Bukkit.getScheduler().runTaskLater(plugin, () -> offer(p), 50L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { loaded.remove(e.getPlayer().getUniqueId()); }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Status events for other packs are ignored.
        if (packId == null || !e.getID().equals(packId)) return;
        switch (e.getStatus()) {
            case SUCCESSFULLY_LOADED -> loaded.add(id);
            case DISCARDED -> {
                loaded.remove(id);
                // merge starts at 1 and adds 1 per discard: counts 1, 2 and 3 schedule a re-offer
                // 40 ticks later; the fourth discard does not.
                if (reoffers.merge(id, 1, Integer::sum) <= 3) {        // oferece de novo, no maximo 3 vezes
                    Bukkit.getScheduler().runTaskLater(plugin, () -> offer(e.getPlayer()), 40L);
                }
            }
            // These failures just clear the flag, with no retry.
            case DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD -> loaded.remove(id);
            default -> {}
        }
    }

    private void build() throws IOException, NoSuchAlgorithmException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            put(zip, "pack.mcmeta",
                ("{\"pack\":{\"description\":\"Maple Forge: Block Destruction\","
                    + "\"pack_format\":75,\"min_format\":75,\"max_format\":99}}")
                    .getBytes(StandardCharsets.UTF_8));
            try (InputStream index = plugin.getResource("lucky_pack/files.txt")) {
                if (index == null) throw new IOException("lucky_pack/files.txt missing from the plugin");
                for (String name : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    if (name.isBlank()) continue;
                    // Names are trimmed and blank lines skipped; any listed file that is missing
                    // aborts the whole build.
                    try (InputStream in = plugin.getResource("lucky_pack/" + name.trim())) {
                        if (in == null) throw new IOException("lucky_pack/" + name + " missing from the plugin");
                        put(zip, name.trim(), in.readAllBytes());
                    }
                }
            }
        }
        pack = zipped.toByteArray();
        sha1 = MessageDigest.getInstance("SHA-1").digest(pack);
        // The id comes from the SHA-1 hex, so identical pack bytes give the same id and changed
        // content gives a new one.
        packId = UUID.nameUUIDFromBytes(
            ("kaiser-blocks-" + new BigInteger(1, sha1).toString(16)).getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, read back below to form the url.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/kaiser_blocks.zip", x -> {
            x.getResponseHeaders().set("Content-Type", "application/zip");
            // The full length is known up front, so the response carries a fixed content length.
            x.sendResponseHeaders(200, pack.length);
            x.getResponseBody().write(pack);
            x.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/kaiser_blocks.zip";
        plugin.getLogger().info("Block Destruction pack ready (" + pack.length + " bytes, "
            + (enabled ? "offered on join" : "off on this server") + "): " + url);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A zero timestamp keeps the build time out of the zip bytes and hence out of the hash and
        // id.
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }
}
