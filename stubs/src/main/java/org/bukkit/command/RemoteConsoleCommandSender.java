// Part of the stand-in for the Minecraft server.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
