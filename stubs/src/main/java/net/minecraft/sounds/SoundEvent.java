// Part of the stand-in for the Minecraft server.
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
