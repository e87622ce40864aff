// Part of the stand-in for the Minecraft server.
package org.bukkit.boss;

/** The dragon fight of an end world. */
public class DragonBattle {

    private boolean previouslyKilled;

    public boolean hasBeenPreviouslyKilled() {
        return previouslyKilled;
    }

    public void setPreviouslyKilled(final boolean killed) {
        previouslyKilled = killed;
    }
}
