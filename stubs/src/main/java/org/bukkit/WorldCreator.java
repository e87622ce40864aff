// Part of the stand-in for the Minecraft server.
package org.bukkit;

import net.kyori.adventure.util.TriState;

public class WorldCreator {

    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private Long seed;

    public WorldCreator(final String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator environment(final World.Environment environment) {
        this.environment = environment;
        return this;
    }

    /** The seed set, or null for one of the server's choosing. */
    public Long seed() {
        return seed;
    }

    public WorldCreator seed(final long seed) {
        this.seed = seed;
        return this;
    }

    /**
     * The argument is ignored in this stub and the same creator is returned; Paper's creator
     * records the setting for the world it creates.
     */
    public WorldCreator keepSpawnLoaded(final TriState keep) {
        return this;
    }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
