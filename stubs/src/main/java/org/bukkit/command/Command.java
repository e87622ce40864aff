// Part of the stand-in for the Minecraft server.
package org.bukkit.command;

public class Command {

    private final String name;

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
