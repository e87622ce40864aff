// Part of the stand-in for the Minecraft server.
package net.minecraft.world.entity.monster.warden;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.Brain;

import standin.StandinEntity;

/** The warden's server side: its brain memories, its pose and the sounds it played. */
public class Warden {

    private final StandinEntity bukkit;
    private final Brain brain = new Brain();
    private final List<SoundEvent> sounds = new ArrayList<>();

    public Warden(final StandinEntity bukkit) {
        this.bukkit = bukkit;
    }

    public Brain getBrain() {
        return brain;
    }

    /** Sets the pose, which the Bukkit side reports under the same name. */
    public void setPose(final Pose pose) {
        bukkit.setPose(org.bukkit.entity.Pose.valueOf(pose.name()));
    }

    public void playSound(final SoundEvent sound, final float volume, final float pitch) {
        // Only records the sound and ignores volume and pitch, unlike the server, which plays it
        // to nearby players.
        sounds.add(sound);
    }

    /** The sounds this warden played, oldest first. */
    public List<SoundEvent> getSounds() {
        return List.copyOf(sounds);
    }
}
