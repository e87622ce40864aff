// Part of the stand-in for the Minecraft server.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, CommandSender {

    boolean isOnline();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    PlayerInventory getInventory();

    Inventory getEnderChest();

    void setItemOnCursor(ItemStack item);

    void closeInventory();

    void updateInventory();

    void damageItemStack(EquipmentSlot slot, int amount);

    void showTitle(Title title);

    void playSound(Location at, Sound sound, float volume, float pitch);

    void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch);

    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    Set<NamespacedKey> getDiscoveredRecipes();

    int undiscoverRecipes(List<NamespacedKey> recipes);

    void setExp(float exp);

    void setLevel(int level);

    void setTotalExperience(int exp);

    void setFoodLevel(int food);

    void setSaturation(float saturation);

    void setExhaustion(float exhaustion);

    void setFlying(boolean flying);

    void setLastDeathLocation(Location location);

    Location getRespawnLocation();

    void setRespawnLocation(Location location, boolean force);

    Entity getSpectatorTarget();

    void setSpectatorTarget(Entity entity);

    int getSendViewDistance();
}
