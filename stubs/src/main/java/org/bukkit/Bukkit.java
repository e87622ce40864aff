// Part of the stand-in for the Minecraft server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the one running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(final Server running) {
        // Replaces any server already set and accepts null, unlike Bukkit, which throws when the
        // server is set a second time.
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServerTickManager getServerTickManager() {
        return server.getServerTickManager();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }

    public static int getViewDistance() {
        return server.getViewDistance();
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(final String name) {
        return server.getWorld(name);
    }

    public static World getWorld(final UUID uid) {
        return server.getWorld(uid);
    }

    public static World createWorld(final WorldCreator creator) {
        return server.createWorld(creator);
    }

    public static boolean unloadWorld(final World world, final boolean save) {
        return server.unloadWorld(world, save);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(final UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(final String name) {
        return server.getPlayerExact(name);
    }

    public static Entity getEntity(final UUID id) {
        return server.getEntity(id);
    }

    public static BlockData createBlockData(final Material material) {
        return server.createBlockData(material);
    }

    public static BossBar createBossBar(final String title, final BarColor color, final BarStyle style,
            final BarFlag... flags) {
        return server.createBossBar(title, color, style, flags);
    }

    public static Iterator<Advancement> advancementIterator() {
        return server.advancementIterator();
    }
}
