// Part of the stand-in for the Minecraft server.
package net.minecraft.sounds;

public class SoundEvents {
    public static final SoundEvent WARDEN_AGITATED = new SoundEvent("entity.warden.agitated");
}
