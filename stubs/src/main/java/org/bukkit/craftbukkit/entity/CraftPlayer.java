// Part of the stand-in for the Minecraft server.
package org.bukkit.craftbukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import net.kyori.adventure.title.Title;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandinLiving;
import standin.StandinWorld;

/** A player joined from the console: its inventory, game mode, effects and what it was shown. */
public class CraftPlayer extends StandinLiving implements Player {

    /** A sound the player heard. */
    public record Heard(Location at, Sound sound) { }

    /** A resource pack the player was offered. */
    public record Pack(UUID id, String url, byte[] hash, boolean force) { }

    private final String name;
    private final UUID id;
    private final ServerPlayer handle = new ServerPlayer();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27);
    private final List<String> messages = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<Heard> sounds = new ArrayList<>();
    private final List<Pack> packs = new ArrayList<>();
    private final Map<Advancement, AdvancementProgress> advancements = new HashMap<>();
    private final Set<NamespacedKey> recipes = new LinkedHashSet<>();
    private boolean online = true;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int level;
    private int foodLevel = 20;
    private Location respawnLocation;
    private Entity spectatorTarget;
    private int sendViewDistance = 10;
    private final Map<Attribute, List<AttributeModifier>> fromItems = new EnumMap<>(Attribute.class);

    public CraftPlayer(final StandinWorld world, final Location at, final String name) {
        super(EntityType.PLAYER, world, at, 0.6, 1.8, 20);
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        addAttribute(Attribute.ATTACK_DAMAGE, 1);
        addAttribute(Attribute.ATTACK_SPEED, 4);
        addAttribute(Attribute.BLOCK_BREAK_SPEED, 1);
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    /** The attribute with the modifiers of the items now held and worn, each in its slot group. */
    @Override
    public AttributeInstance getAttribute(final Attribute attribute) {
        final AttributeInstance instance = super.getAttribute(attribute);
        if (instance == null) return null;
        for (final AttributeModifier m : fromItems.getOrDefault(attribute, List.of())) instance.removeModifier(m);
        final List<AttributeModifier> now = new ArrayList<>();
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            final ItemMeta meta = inventory.getItem(slot).getItemMeta();
            if (meta == null) continue;
            for (final AttributeModifier m : meta.getAttributeModifiers(attribute)) {
                if (!m.getSlotGroup().test(slot)) continue;
                instance.removeModifier(m);
                instance.addModifier(m);
                now.add(m);
            }
        }
        fromItems.put(attribute, now);
        return instance;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }

    /** Marks the player as gone; the server takes it out of its world. */
    public void setOnline(final boolean online) {
        this.online = online;
    }

    @Override public boolean isOp() { return op; }

    public void setOp(final boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(final String message) {
        messages.add(message);
    }

    /** Every chat line this player was sent, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * No PlayerGameModeChangeEvent fires here, unlike Bukkit, which fires it before the mode
     * changes and lets it be cancelled.
     */
    @Override public void setGameMode(final GameMode mode) { gameMode = mode; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    /**
     * The item is dropped here and never reaches a cursor, while Bukkit puts it on the player's
     * cursor.
     */
    @Override public void setItemOnCursor(final ItemStack item) { }

    /**
     * Does nothing here, unlike Bukkit, which closes the open inventory view and fires
     * InventoryCloseEvent.
     */
    @Override public void closeInventory() { }
    @Override public void updateInventory() { }

    /** Wears the item in the slot by the amount; an item worn past its durability breaks. */
    @Override
    public void damageItemStack(final EquipmentSlot slot, final int amount) {
        final ItemStack item = inventory.getItem(slot);
        if (item == null || item.getType().getMaxDurability() <= 0) return;
        // The wear is added straight on here, so Unbreaking, creative mode and the item damage and
        // break events play no part, unlike Paper, which goes through the server's own wear logic.
        final int damage = item.getDamage() + amount;
        if (damage >= item.getType().getMaxDurability()) {
            inventory.setItem(slot, null);
        } else {
            item.setDamage(damage);
        }
    }

    @Override public void showTitle(final Title title) { titles.add(title); }

    /** Every title shown to this player, oldest first. */
    public List<Title> getTitles() {
        return titles;
    }

    @Override
    public void playSound(final Location at, final Sound sound, final float volume, final float pitch) {
        playSound(at, sound, SoundCategory.MASTER, volume, pitch);
    }

    @Override
    public void playSound(final Location at, final Sound sound, final SoundCategory category,
            final float volume, final float pitch) {
        sounds.add(new Heard(at, sound));
    }

    public List<Heard> getSounds() {
        return sounds;
    }

    @Override
    public void addResourcePack(final UUID packId, final String url, final byte[] hash, final String prompt,
            final boolean force) {
        packs.add(new Pack(packId, url, hash, force));
    }

    public List<Pack> getResourcePacks() {
        return packs;
    }

    @Override
    public AdvancementProgress getAdvancementProgress(final Advancement advancement) {
        return advancements.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    @Override public Set<NamespacedKey> getDiscoveredRecipes() { return Set.copyOf(recipes); }

    public boolean discoverRecipe(final NamespacedKey recipe) {
        return recipes.add(recipe);
    }

    @Override
    public int undiscoverRecipes(final List<NamespacedKey> list) {
        int n = 0;
        for (final NamespacedKey key : list) {
            if (recipes.remove(key)) n++;
        }
        return n;
    }

    /**
     * Experience, saturation, exhaustion, flight and last death location setters ignore their
     * values here, unlike Bukkit, which stores them on the player.
     */
    @Override public void setExp(final float exp) { }
    @Override public void setLevel(final int level) { this.level = level; }
    public int getLevel() { return level; }
    @Override public void setTotalExperience(final int exp) { }
    @Override public void setFoodLevel(final int food) { foodLevel = food; }
    public int getFoodLevel() { return foodLevel; }
    @Override public void setSaturation(final float saturation) { }
    @Override public void setExhaustion(final float exhaustion) { }
    @Override public void setFlying(final boolean flying) { }
    @Override public void setLastDeathLocation(final Location location) { }
    @Override public Location getRespawnLocation() { return respawnLocation == null ? null : respawnLocation.clone(); }

    @Override
    public void setRespawnLocation(final Location location, final boolean force) {
        respawnLocation = location == null ? null : location.clone();
    }

    @Override public Entity getSpectatorTarget() { return spectatorTarget; }

    /** Spectating needs spectator mode; the camera moves to the target. */
    @Override
    public void setSpectatorTarget(final Entity entity) {
        // Outside spectator mode a target is ignored here with no error, while Bukkit throws.
        if (entity != null && gameMode != GameMode.SPECTATOR) return;
        spectatorTarget = entity;
        if (entity != null) moveTo(entity.getLocation());
    }

    /** The player's own attempt to leave the camera it spectates (the sneak key). */
    public boolean stopSpectating() {
        if (spectatorTarget == null) return false;
        final PlayerStopSpectatingEntityEvent event = new PlayerStopSpectatingEntityEvent(this, spectatorTarget);
        server().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        spectatorTarget = null;
        return true;
    }

    @Override public int getSendViewDistance() { return sendViewDistance; }

    public void setSendViewDistance(final int distance) {
        sendViewDistance = distance;
    }

    @Override
    public Location getEyeLocation() {
        // Eye height stays fixed at 1.62 here, while a real player's eyes sit lower when sneaking,
        // swimming or gliding.
        return getLocation().add(0, 1.62, 0);
    }

    /** A player's teleport fires the teleport event, and the world change event when it changes world. */
    @Override
    public boolean teleport(final Location to, final PlayerTeleportEvent.TeleportCause cause) {
        if (!isValid()) return false;
        final Location from = getLocation();
        final PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to.clone(), cause);
        server().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        leaveVehicle();
        moveTo(event.getTo());
        final World old = from.getWorld();
        if (old != getWorld()) {
            server().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, old));
        }
        return true;
    }

    @Override
    protected void die() {
        server().playerDied(this);
    }

    @Override
    public void remove() {
        if (online) return;
        super.remove();
    }
}
