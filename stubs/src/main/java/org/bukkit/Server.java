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

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServerTickManager getServerTickManager();

    ScoreboardManager getScoreboardManager();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    int getCurrentTick();

    double getAverageTickTime();

    int getViewDistance();

    File getWorldContainer();

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    World createWorld(WorldCreator creator);

    boolean unloadWorld(World world, boolean save);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Entity getEntity(UUID id);

    BlockData createBlockData(Material material);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    Iterator<Advancement> advancementIterator();
}
