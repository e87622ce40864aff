// Part of the stand-in for the Minecraft server.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The player's server side: its connection and its end credits flags. */
public class ServerPlayer {

    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public boolean wonGame;
    public boolean seenCredits;

    /** Starts the end credits: the player has won the game until it leaves them. */
    public void showEndCredits() {
        // Unlike the server, this stub sends no win-game packet to the connection and never takes
        // the player out of its level.
        wonGame = true;
        seenCredits = true;
    }
}
