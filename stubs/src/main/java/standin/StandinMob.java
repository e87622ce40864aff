// Part of the stand-in for the Minecraft server.
package standin;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/** A mob: its target and where its pathfinder was last sent. It has no AI of its own. */
public class StandinMob extends StandinLiving implements Mob, Pathfinder {

    private LivingEntity target;
    private Location destination;

    public StandinMob(final EntityType type, final StandinWorld world, final Location at,
            final double width, final double height, final double maxHealth, final double attack) {
        super(type, world, at, width, height, maxHealth);
        if (attack > 0) addAttribute(Attribute.ATTACK_DAMAGE, attack);
    }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(final LivingEntity target) { this.target = target; }
    @Override public Pathfinder getPathfinder() { return this; }

    @Override
    public boolean moveTo(final Location at, final double speed) {
        // Only the target is recorded: the mob never moves and the speed is ignored, while Paper's
        // pathfinder walks there and can return false.
        destination = at.clone();
        return true;
    }

    @Override
    public boolean moveTo(final LivingEntity target, final double speed) {
        return moveTo(target.getLocation(), speed);
    }

    /** Where the pathfinder was last told to go, or null. */
    public Location getDestination() {
        return destination;
    }
}
