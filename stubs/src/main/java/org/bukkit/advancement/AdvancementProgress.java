// Part of the stand-in for the Minecraft server.
package org.bukkit.advancement;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The criteria one player has been awarded for one advancement. */
public class AdvancementProgress {

    private final Advancement advancement;
    private final Set<String> awarded = new LinkedHashSet<>();

    public AdvancementProgress(final Advancement advancement) {
        this.advancement = advancement;
    }

    public Collection<String> getAwardedCriteria() {
        return Set.copyOf(awarded);
    }

    public boolean awardCriteria(final String criterion) {
        return advancement.getCriteria().contains(criterion) && awarded.add(criterion);
    }

    public boolean revokeCriteria(final String criterion) {
        return awarded.remove(criterion);
    }

    public boolean isDone() {
        return awarded.containsAll(advancement.getCriteria());
    }
}
