// Part of the stand-in for the Minecraft server.
package standin;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.entity.CraftEnderDragon;
import org.bukkit.craftbukkit.entity.CraftWarden;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;

/** Creates the stand-in entity of each type; the small per-type classes live here. */
public final class Entities {

    private Entities() {
    }

    /** A new, not yet added entity of the type whose interface is given. */
    public static StandinEntity create(final Class<?> type, final StandinWorld w, final Location at) {
        final EntityType t = EntityType.of(type);
        if (t == null) throw new IllegalArgumentException("cannot spawn " + type.getName());
        return switch (t) {
            case PLAYER -> throw new IllegalArgumentException("players join, they are not spawned");
            case ENDER_DRAGON -> new CraftEnderDragon(w, at);
            case WARDEN -> new CraftWarden(w, at);
            case WITHER -> new WitherImpl(w, at);
            case ZOMBIE -> new ZombieImpl(t, w, at);
            case HUSK -> new HuskImpl(w, at);
            case DROWNED -> new DrownedImpl(w, at);
            case SKELETON -> new SkeletonImpl(w, at);
            case STRAY -> new StrayImpl(w, at);
            case BOGGED -> new BoggedImpl(w, at);
            case WITHER_SKELETON -> new WitherSkeletonImpl(w, at);
            case CREEPER -> new CreeperImpl(w, at);
            case SPIDER -> new SpiderImpl(t, w, at, 1.4, 0.9);
            case CAVE_SPIDER -> new CaveSpiderImpl(w, at);
            case WITCH -> new WitchImpl(w, at);
            case VINDICATOR -> new VindicatorImpl(w, at);
            case PILLAGER -> new PillagerImpl(w, at);
            case RAVAGER -> new RavagerImpl(w, at);
            case BLAZE -> new BlazeImpl(w, at);
            case BREEZE -> new BreezeImpl(w, at);
            case ENDERMITE -> new EndermiteImpl(w, at);
            case SILVERFISH -> new SilverfishImpl(w, at);
            case SHULKER -> new ShulkerImpl(w, at);
            case SLIME -> new SlimeImpl(t, w, at);
            case MAGMA_CUBE -> new MagmaCubeImpl(w, at);
            case PHANTOM -> new PhantomImpl(w, at);
            case GHAST -> new GhastImpl(w, at);
            case PIGLIN_BRUTE -> new PiglinBruteImpl(w, at);
            case HOGLIN -> new HoglinImpl(w, at);
            case WOLF -> new WolfImpl(w, at);
            case IRON_GOLEM -> new IronGolemImpl(w, at);
            case ARROW -> new ArrowImpl(w, at);
            case DRAGON_FIREBALL -> new DragonFireballImpl(w, at);
            case TNT -> new TntImpl(w, at);
            case FALLING_BLOCK -> new FallingBlockImpl(w, at);
            case ITEM -> new ItemImpl(w, at);
            case LIGHTNING_BOLT -> new LightningImpl(w, at);
            case AREA_EFFECT_CLOUD -> new CloudImpl(w, at);
            case EVOKER_FANGS -> new FangsImpl(w, at);
            case ITEM_DISPLAY -> new ItemDisplayImpl(w, at);
            case BLOCK_DISPLAY -> new BlockDisplayImpl(w, at);
            case TEXT_DISPLAY -> new TextDisplayImpl(w, at);
            case PIG -> new PigImpl(w, at);
        };
    }

    /** A hostile mob: it has an attack. */
    public static class Hostile extends StandinMob implements Enemy {
        public Hostile(final EntityType t, final StandinWorld w, final Location at, final double width, final double height,
                final double health, final double attack) {
            super(t, w, at, width, height, health, attack);
        }
    }

    public static class WitherImpl extends Hostile implements Wither {
        private final Map<Head, LivingEntity> targets = new EnumMap<>(Head.class);
        WitherImpl(final StandinWorld w, final Location at) { super(EntityType.WITHER, w, at, 0.9, 3.5, 300, 8); }
        @Override public LivingEntity getTarget(final Head head) { return targets.get(head); }
        @Override public void setTarget(final Head head, final LivingEntity target) { targets.put(head, target); }
    }

    public static class ZombieImpl extends Hostile implements Zombie {
        private boolean adult = true;
        ZombieImpl(final EntityType t, final StandinWorld w, final Location at) { super(t, w, at, 0.6, 1.95, 20, 3); }
        @Override public void setAdult() { adult = true; }
        @Override public void setBaby() { adult = false; }
        public boolean isAdult() { return adult; }
        /**
         * The value is dropped here; on the server it decides whether the zombie burns in
         * daylight. The skeleton and phantom versions below are likewise empty.
         */
        @Override public void setShouldBurnInDay(final boolean burn) { }
    }

    public static class HuskImpl extends ZombieImpl implements Husk {
        HuskImpl(final StandinWorld w, final Location at) { super(EntityType.HUSK, w, at); }
    }

    public static class DrownedImpl extends ZombieImpl implements Drowned {
        DrownedImpl(final StandinWorld w, final Location at) { super(EntityType.DROWNED, w, at); }
    }

    public static class SkeletonBase extends Hostile implements AbstractSkeleton {
        SkeletonBase(final EntityType t, final StandinWorld w, final Location at) { super(t, w, at, 0.6, 1.99, 20, 2); }
        @Override public void setShouldBurnInDay(final boolean burn) { }
    }

    public static class SkeletonImpl extends SkeletonBase implements Skeleton {
        SkeletonImpl(final StandinWorld w, final Location at) { super(EntityType.SKELETON, w, at); }
    }

    public static class StrayImpl extends SkeletonBase implements Stray {
        StrayImpl(final StandinWorld w, final Location at) { super(EntityType.STRAY, w, at); }
    }

    public static class BoggedImpl extends SkeletonBase implements Bogged {
        BoggedImpl(final StandinWorld w, final Location at) { super(EntityType.BOGGED, w, at); }
    }

    public static class WitherSkeletonImpl extends SkeletonBase implements WitherSkeleton {
        WitherSkeletonImpl(final StandinWorld w, final Location at) { super(EntityType.WITHER_SKELETON, w, at); }
    }

    public static class CreeperImpl extends Hostile implements Creeper {
        CreeperImpl(final StandinWorld w, final Location at) { super(EntityType.CREEPER, w, at, 0.6, 1.7, 20, 0); }
    }

    public static class SpiderImpl extends Hostile implements Spider {
        SpiderImpl(final EntityType t, final StandinWorld w, final Location at, final double width, final double height) {
            super(t, w, at, width, height, 16, 2);
        }
    }

    public static class CaveSpiderImpl extends SpiderImpl implements CaveSpider {
        CaveSpiderImpl(final StandinWorld w, final Location at) { super(EntityType.CAVE_SPIDER, w, at, 0.7, 0.5); }
    }

    public static class WitchImpl extends Hostile implements Witch {
        WitchImpl(final StandinWorld w, final Location at) { super(EntityType.WITCH, w, at, 0.6, 1.95, 26, 0); }
    }

    public static class VindicatorImpl extends Hostile implements Vindicator {
        VindicatorImpl(final StandinWorld w, final Location at) { super(EntityType.VINDICATOR, w, at, 0.6, 1.95, 24, 5); }
    }

    public static class PillagerImpl extends Hostile implements Pillager {
        PillagerImpl(final StandinWorld w, final Location at) { super(EntityType.PILLAGER, w, at, 0.6, 1.95, 24, 5); }
    }

    public static class RavagerImpl extends Hostile implements Ravager {
        RavagerImpl(final StandinWorld w, final Location at) { super(EntityType.RAVAGER, w, at, 1.95, 2.2, 100, 12); }
    }

    public static class BlazeImpl extends Hostile implements Blaze {
        BlazeImpl(final StandinWorld w, final Location at) { super(EntityType.BLAZE, w, at, 0.6, 1.8, 20, 6); }
    }

    public static class BreezeImpl extends Hostile implements Breeze {
        BreezeImpl(final StandinWorld w, final Location at) { super(EntityType.BREEZE, w, at, 0.6, 1.77, 30, 0); }
    }

    public static class EndermiteImpl extends Hostile implements Endermite {
        EndermiteImpl(final StandinWorld w, final Location at) { super(EntityType.ENDERMITE, w, at, 0.4, 0.3, 8, 2); }
    }

    public static class SilverfishImpl extends Hostile implements Silverfish {
        SilverfishImpl(final StandinWorld w, final Location at) { super(EntityType.SILVERFISH, w, at, 0.4, 0.3, 8, 1); }
    }

    public static class ShulkerImpl extends Hostile implements Shulker {
        ShulkerImpl(final StandinWorld w, final Location at) { super(EntityType.SHULKER, w, at, 1, 1, 30, 0); }
    }

    public static class SlimeImpl extends Hostile implements Slime {
        SlimeImpl(final EntityType t, final StandinWorld w, final Location at) { super(t, w, at, 0.52, 0.52, 1, 0); }
        /**
         * Size is ignored, so every slime and magma cube keeps the small box and one health point
         * set above; on the server setSize also changes the hitbox and health.
         */
        @Override public void setSize(final int size) { }
    }

    public static class MagmaCubeImpl extends SlimeImpl implements MagmaCube {
        MagmaCubeImpl(final StandinWorld w, final Location at) { super(EntityType.MAGMA_CUBE, w, at); }
    }

    public static class PhantomImpl extends Hostile implements Phantom {
        PhantomImpl(final StandinWorld w, final Location at) { super(EntityType.PHANTOM, w, at, 0.9, 0.5, 20, 2); }
        @Override public void setShouldBurnInDay(final boolean burn) { }
        /**
         * Also ignored; a server phantom grows with its size.
         */
        @Override public void setSize(final int size) { }
    }

    public static class GhastImpl extends Hostile implements Ghast {
        GhastImpl(final StandinWorld w, final Location at) { super(EntityType.GHAST, w, at, 4, 4, 10, 0); }
    }

    public static class PiglinBruteImpl extends Hostile implements PiglinBrute {
        PiglinBruteImpl(final StandinWorld w, final Location at) { super(EntityType.PIGLIN_BRUTE, w, at, 0.6, 1.95, 50, 7); }
        /**
         * Ignored here and in the hoglin below; the server keeps the flag and lets it stop
         * zombification outside the Nether.
         */
        @Override public void setImmuneToZombification(final boolean immune) { }
    }

    public static class HoglinImpl extends Hostile implements Hoglin {
        private boolean adult = true;
        HoglinImpl(final StandinWorld w, final Location at) { super(EntityType.HOGLIN, w, at, 1.4, 1.4, 40, 6); }
        @Override public void setImmuneToZombification(final boolean immune) { }
        @Override public void setAdult() { adult = true; }
        @Override public void setBaby() { adult = false; }
        public boolean isAdult() { return adult; }
    }

    public static class WolfImpl extends StandinMob implements Wolf {
        private boolean tamed;
        private Player owner;
        private boolean sitting;
        private boolean adult = true;
        WolfImpl(final StandinWorld w, final Location at) { super(EntityType.WOLF, w, at, 0.6, 0.85, 8, 4); }
        @Override public void setTamed(final boolean tamed) { this.tamed = tamed; }
        public boolean isTamed() { return tamed; }
        @Override public void setOwner(final Player owner) { this.owner = owner; }
        public Player getOwner() { return owner; }
        @Override public void setSitting(final boolean sitting) { this.sitting = sitting; }
        public boolean isSitting() { return sitting; }
        @Override public void setAdult() { adult = true; }
        @Override public void setBaby() { adult = false; }
        public boolean isAdult() { return adult; }
    }

    public static class IronGolemImpl extends StandinMob implements IronGolem {
        private boolean playerCreated;
        IronGolemImpl(final StandinWorld w, final Location at) { super(EntityType.IRON_GOLEM, w, at, 1.4, 2.7, 100, 15); }
        @Override public void setPlayerCreated(final boolean playerCreated) { this.playerCreated = playerCreated; }
        public boolean isPlayerCreated() { return playerCreated; }
    }

    /** A passive mob: no attack. */
    public static class PigImpl extends StandinMob implements Pig {
        PigImpl(final StandinWorld w, final Location at) { super(EntityType.PIG, w, at, 0.9, 0.9, 10, 0); }
    }

    public static class ArrowImpl extends StandinEntity implements Arrow {
        private ProjectileSource shooter;
        private PickupStatus pickup = PickupStatus.ALLOWED;
        ArrowImpl(final StandinWorld w, final Location at) { super(EntityType.ARROW, w, at, 0.5, 0.5); }
        @Override public ProjectileSource getShooter() { return shooter; }
        public void setShooter(final ProjectileSource shooter) { this.shooter = shooter; }
        /**
         * Damage is not stored, unlike the server's arrow, whose getDamage returns what was set.
         */
        @Override public void setDamage(final double damage) { }
        @Override public void setPickupStatus(final PickupStatus status) { pickup = status; }
        public PickupStatus getPickupStatus() { return pickup; }
    }

    public static class DragonFireballImpl extends StandinEntity implements DragonFireball {
        private ProjectileSource shooter;
        DragonFireballImpl(final StandinWorld w, final Location at) { super(EntityType.DRAGON_FIREBALL, w, at, 1, 1); }
        @Override public ProjectileSource getShooter() { return shooter; }
        public void setShooter(final ProjectileSource shooter) { this.shooter = shooter; }
    }

    /** Primed TNT: explodes with power 4 when its fuse runs out. */
    public static class TntImpl extends StandinEntity implements TNTPrimed {
        private Entity source;
        private int fuse = 80;
        TntImpl(final StandinWorld w, final Location at) { super(EntityType.TNT, w, at, 0.98, 0.98); }
        @Override public Entity getSource() { return source; }
        public void setSource(final Entity source) { this.source = source; }
        @Override public void setFuseTicks(final int ticks) { fuse = ticks; }
        public int getFuseTicks() { return fuse; }
        @Override public void tick() {
            super.tick();
            if (--fuse > 0) return;
            remove();
            world.explode(this, getLocation(), 4f, false, true);
        }
    }

    /** A falling block: drops one block a tick and sets itself down on the first block that is not passable. */
    public static class FallingBlockImpl extends StandinEntity implements FallingBlock {
        private BlockData data;
        FallingBlockImpl(final StandinWorld w, final Location at) { super(EntityType.FALLING_BLOCK, w, at, 0.98, 0.98); }
        @Override public BlockData getBlockData() { return data; }
        public void setBlockData(final BlockData data) { this.data = data; }
        @Override public void tick() {
            super.tick();
            final Location below = getLocation().subtract(0, 1, 0);
            if (below.getBlockY() >= world.getMinHeight() && below.getBlock().isPassable()) {
                // One whole block per tick with no velocity; a server falling block accelerates
                // under gravity.
                location = below;
                return;
            }
            remove();
            world.land(this);
        }
    }

    public static class ItemImpl extends StandinEntity implements Item {
        private ItemStack stack;
        private int pickupDelay = 10;
        private UUID owner;
        ItemImpl(final StandinWorld w, final Location at) { super(EntityType.ITEM, w, at, 0.25, 0.25); }
        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setItemStack(final ItemStack stack) { this.stack = stack.clone(); }
        @Override public void setPickupDelay(final int ticks) { pickupDelay = ticks; }
        public int getPickupDelay() { return pickupDelay; }
        @Override public void setOwner(final UUID owner) { this.owner = owner; }
        public UUID getOwner() { return owner; }
    }

    /** A lightning bolt: gone after a few ticks. */
    public static class LightningImpl extends StandinEntity implements LightningStrike {
        LightningImpl(final StandinWorld w, final Location at) { super(EntityType.LIGHTNING_BOLT, w, at, 0, 0); }
        @Override public void tick() {
            super.tick();
            if (getTicksLived() >= 3) remove();
        }
    }

    public static class CloudImpl extends StandinEntity implements AreaEffectCloud {
        private ProjectileSource source;
        CloudImpl(final StandinWorld w, final Location at) { super(EntityType.AREA_EFFECT_CLOUD, w, at, 6, 0.5); }
        @Override public ProjectileSource getSource() { return source; }
        public void setSource(final ProjectileSource source) { this.source = source; }
    }

    public static class FangsImpl extends StandinEntity implements EvokerFangs {
        private LivingEntity owner;
        FangsImpl(final StandinWorld w, final Location at) { super(EntityType.EVOKER_FANGS, w, at, 0.5, 0.8); }
        @Override public LivingEntity getOwner() { return owner; }
        public void setOwner(final LivingEntity owner) { this.owner = owner; }
    }

    /** What every display keeps: its light. */
    public static class DisplayImpl extends StandinEntity implements Display {
        private Brightness brightness;
        DisplayImpl(final EntityType t, final StandinWorld w, final Location at) { super(t, w, at, 0, 0); }
        /**
         * This and the other empty display setters drop their values; on the server each changes
         * how the display is drawn and can be read back.
         */
        @Override public void setTransformation(final Transformation transformation) { }
        @Override public void setInterpolationDelay(final int ticks) { }
        @Override public void setInterpolationDuration(final int ticks) { }
        @Override public void setTeleportDuration(final int ticks) { }
        @Override public Brightness getBrightness() { return brightness; }
        @Override public void setBrightness(final Brightness brightness) { this.brightness = brightness; }
        @Override public void setBillboard(final Billboard billboard) { }
        @Override public void setViewRange(final float range) { }
        /** Displays ignore riders when they teleport, as the server allows for them. */
        @Override public boolean teleport(final Location to, final org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause) {
            if (!isValid()) return false;
            moveTo(to);
            return true;
        }
    }

    public static class ItemDisplayImpl extends DisplayImpl implements ItemDisplay {
        private ItemStack stack;
        ItemDisplayImpl(final StandinWorld w, final Location at) { super(EntityType.ITEM_DISPLAY, w, at); }
        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setItemStack(final ItemStack stack) { this.stack = stack == null ? null : stack.clone(); }
        /**
         * Dropped; the server keeps the transform for getItemDisplayTransform.
         */
        @Override public void setItemDisplayTransform(final ItemDisplayTransform transform) { }
    }

    public static class BlockDisplayImpl extends DisplayImpl implements BlockDisplay {
        BlockDisplayImpl(final StandinWorld w, final Location at) { super(EntityType.BLOCK_DISPLAY, w, at); }
        /**
         * The block is not kept, unlike the server, where getBlock returns it.
         */
        @Override public void setBlock(final BlockData block) { }
    }

    public static class TextDisplayImpl extends DisplayImpl implements TextDisplay {
        private boolean defaultBackground;
        private boolean seeThrough;
        private boolean shadowed;
        TextDisplayImpl(final StandinWorld w, final Location at) { super(EntityType.TEXT_DISPLAY, w, at); }
        /**
         * Text, line width and background colour are dropped; the server shows and returns them.
         */
        @Override public void text(final Component text) { }
        @Override public void setLineWidth(final int width) { }
        @Override public void setBackgroundColor(final Color color) { }
        @Override public void setDefaultBackground(final boolean defaultBackground) { this.defaultBackground = defaultBackground; }
        @Override public void setSeeThrough(final boolean seeThrough) { this.seeThrough = seeThrough; }
        @Override public void setShadowed(final boolean shadowed) { this.shadowed = shadowed; }
    }
}
