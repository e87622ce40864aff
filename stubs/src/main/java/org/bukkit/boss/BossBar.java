// Part of the stand-in for the Minecraft server.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;

public class BossBar {
    private final String title;
    private final List<Player> players = new ArrayList<>();
    private double progress = 1.0;

    /**
     * Color, style and flags are dropped in this stub; Bukkit's boss bar keeps them and reports
     * them back through its getters.
     */
    public BossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
    }

    public String getTitle() { return title; }

    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void removeAll() {
        players.clear();
    }

    /** A copy, so callers may remove players while walking it. */
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }
}
