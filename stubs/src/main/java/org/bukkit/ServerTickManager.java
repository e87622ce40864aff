// Part of the stand-in for the Minecraft server.
package org.bukkit;

/** Whether the server's game ticks are frozen; only the server itself sets it. */
public class ServerTickManager {

    private boolean frozen;

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(final boolean frozen) {
        this.frozen = frozen;
    }
}
