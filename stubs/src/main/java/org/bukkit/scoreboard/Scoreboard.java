// Part of the stand-in for the Minecraft server.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();

    /** The objective of that name, or null when none is registered. */
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective registerNewObjective(String name) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective o = new Objective();
        objectives.put(name, o);
        return o;
    }
}
