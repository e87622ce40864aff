// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /**
     * A record here, while Bukkit's class is read through getBlockLight() and getSkyLight().
     */
    record Brightness(int blockLight, int skyLight) { }

    void setTransformation(Transformation transformation);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    void setTeleportDuration(int ticks);

    Brightness getBrightness();

    void setBrightness(Brightness brightness);

    void setBillboard(Billboard billboard);

    void setViewRange(float range);
}
