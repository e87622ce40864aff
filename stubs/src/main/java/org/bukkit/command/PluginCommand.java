// Part of the stand-in for the Minecraft server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml, run by the executor the plug-in sets. */
public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(final String name, final Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        final CommandExecutor run = executor != null ? executor : (CommandExecutor) owner;
        // Bukkit checks the permission first, wraps a thrown exception in a CommandException
        // instead of catching it here, and sends the usage message on false; this stub does none
        // of that.
        try {
            return run.onCommand(sender, this, label, args);
        } catch (final RuntimeException e) {
            // A failing command is reported and logged; the server keeps running.
            java.util.logging.Logger.getLogger("").log(java.util.logging.Level.SEVERE, "Command " + label + " failed", e);
            sender.sendMessage("An internal error occurred while running this command");
            return false;
        }
    }
}
