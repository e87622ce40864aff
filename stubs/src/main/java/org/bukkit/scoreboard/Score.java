// Part of the stand-in for the Minecraft server.
package org.bukkit.scoreboard;

public class Score {
    private int score;
    private boolean set;

    Score() {
    }

    public int getScore() { return score; }
    public boolean isScoreSet() { return set; }

    public void setScore(int score) {
        this.score = score;
        this.set = true;
    }
}
