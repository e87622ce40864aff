// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(Player.class), ENDER_DRAGON(EnderDragon.class), WARDEN(Warden.class), WITHER(Wither.class),
    ZOMBIE(Zombie.class), HUSK(Husk.class), DROWNED(Drowned.class), SKELETON(Skeleton.class),
    STRAY(Stray.class), BOGGED(Bogged.class), WITHER_SKELETON(WitherSkeleton.class), CREEPER(Creeper.class),
    SPIDER(Spider.class), CAVE_SPIDER(CaveSpider.class), WITCH(Witch.class), VINDICATOR(Vindicator.class),
    PILLAGER(Pillager.class), RAVAGER(Ravager.class), BLAZE(Blaze.class), BREEZE(Breeze.class),
    ENDERMITE(Endermite.class), SILVERFISH(Silverfish.class), SHULKER(Shulker.class), SLIME(Slime.class),
    MAGMA_CUBE(MagmaCube.class), PHANTOM(Phantom.class), GHAST(Ghast.class), PIGLIN_BRUTE(PiglinBrute.class),
    HOGLIN(Hoglin.class), WOLF(Wolf.class), IRON_GOLEM(IronGolem.class), ARROW(Arrow.class),
    DRAGON_FIREBALL(DragonFireball.class), TNT(TNTPrimed.class), FALLING_BLOCK(FallingBlock.class), ITEM(Item.class),
    LIGHTNING_BOLT(LightningStrike.class), AREA_EFFECT_CLOUD(AreaEffectCloud.class), EVOKER_FANGS(EvokerFangs.class),
    ITEM_DISPLAY(ItemDisplay.class), BLOCK_DISPLAY(BlockDisplay.class), TEXT_DISPLAY(TextDisplay.class),
    PIG(Pig.class);

    private final Class<? extends Entity> entityClass;

    EntityType(final Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The type whose entity class is exactly the given interface, or null. */
    public static EntityType of(final Class<?> type) {
        for (final EntityType t : values()) {
            if (t.entityClass == type) return t;
        }
        return null;
    }
}
