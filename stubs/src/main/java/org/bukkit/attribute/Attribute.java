// Part of the stand-in for the Minecraft server.
package org.bukkit.attribute;

/** Each with the range its value is kept in. */
public enum Attribute {
    MAX_HEALTH(1, 1024),
    MOVEMENT_SPEED(0, 1024),
    ATTACK_DAMAGE(0, 2048),
    ATTACK_SPEED(0, 1024),
    ARMOR(0, 30),
    BLOCK_BREAK_SPEED(0, 1024);

    final double min, max;

    Attribute(double min, double max) {
        this.min = min;
        this.max = max;
    }
}
