// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public interface TextDisplay extends Display {

    void text(Component text);

    void setLineWidth(int width);

    void setBackgroundColor(Color color);

    void setDefaultBackground(boolean defaultBackground);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);
}
