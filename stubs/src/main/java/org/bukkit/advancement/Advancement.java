// Part of the stand-in for the Minecraft server.
package org.bukkit.advancement;

import java.util.List;

import org.bukkit.NamespacedKey;

/** An advancement with the names of its criteria. */
public record Advancement(NamespacedKey getKey, List<String> getCriteria) {
}
