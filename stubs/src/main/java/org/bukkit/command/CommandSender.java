// Part of the stand-in for the Minecraft server.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    boolean isOp();

    void sendMessage(String message);
}
