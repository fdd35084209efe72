package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

/**
 * Base for the per-revision adapters that VersionAdapter maps through getAdapterClass.
 */
public abstract class NmsAdapter7{

	/**
	 * Four characters drawn once per class load, so team names built from it differ on every
	 * server start.
	 */
	private static final String randomKey;

	static{
		final String symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIKLMNOPQRSTUVWXYZ01233456789@_";
		final char[] result = new char[4];
		// Plain java.util.Random; the key only has to vary between runs.
		final Random random = new Random();

		for(int i = 0; i < result.length; i++)
			result[i] = symbols.charAt(random.nextInt(symbols.length()));

		randomKey = new String(result);
	}

	/**
	 * The protocol version is not kept at this level.
	 */
	public NmsAdapter7(int protocolVersion){ }

	// +++

	public abstract void refreshInventory(Player p);

	public abstract void setFollowRange(Entity entity, double value);

	public abstract void setMovementSpeed(Entity entity, double value);

	public abstract void teleportEntity(Entity entity, Location location);

	public abstract ItemStack clearAttributeModifiers(ItemStack stack);

	public abstract ItemStack setSpawnEggType(ItemStack stack, EntityType type);

	public abstract EntityType getSpawnEggType(ItemStack stack);

	public abstract void sendWorldTimePacket(Player p, long time);

	public abstract void playLevelSound(Player p, int value, float volume);

	public abstract void sendTeamTabs(Collection<Player> targets, Collection<Player> players, ChatColor color);

	public abstract void setTeamName(Collection<Player> targets, String name);

	public abstract void updateTeam(Collection<Player> targets, Collection<Player> players);

	/**
	 * Within one run the same color always yields the same team name.
	 */
	public void sendTeamColor(Collection<Player> targets, ChatColor color){
		setTeamName(targets, getTeamColorKey(color));
	}

	/**
	 * Every player shares this single reset team name.
	 */
	public void resetTeam(Collection<Player> targets){
		setTeamName(targets, getPlayerKey());
	}

	public abstract void damageFromPlayer(Entity entity, Player source, float damage);

	public abstract void damageEntity(Entity entity, float damage);

	public abstract void setLevel(Player p, int value);

	public abstract void sendListPackets(Player p, List<Player> players, int ping);

	public abstract void openVillagerGui(VillagerGUI gui, Player p);

	public abstract void sendTitle(String title, String subTitle, Player p, int time, int stay, int ticks);

	public abstract String formatMessage(String json);

	public abstract Inventory createAnvilInventory(AnvilGUI gui, Player p);

	public abstract void setEntitySilent(Entity entity, boolean value);

	public abstract void teleportWithoutEvent(Entity entity, Location location);

	public abstract void sendActionBar(Player p, String text);

	public abstract void sendPacket(Player p, Object packet);

	public abstract void setSkullOwner(Skull skull, String owner);

	@Nullable
	public abstract String getSkullOwner(Skull skull);

	public abstract void setSkullMetaOwner(SkullMeta meta, String owner);

	@Nullable
	public abstract String getSkullMetaOwner(SkullMeta meta);

	public abstract CompoundTag2 wrapEntity(Entity entity);

	@Nullable
	public abstract CompoundTag2 wrapBlock(Location loc);

	public abstract void setBlockRaw(Location loc, Object nmsNbtCompound);

	/**
	 * Creates and spawns a new {@link Entity}
	 *
	 * @param world the world to spawn the entity in
	 * @param type  the entity type
	 * @param rawNbt nbt data to be inserted
	 * @return the spawned entity
	 */
	public abstract Entity spawnEntity(World world, EntityType type, Object rawNbt);

	@Nullable
	public abstract String getLocale(Player p);

	public abstract void removeEntity(Entity entity);

	@Nullable
	public abstract PlayerProfile getPlayerConnection(Player player);

	public abstract List<Player> getPlayersInChunk(World world, int x, int z);

	/**
	 * Gets a snapshot of the player's attributes with their base values and modifiers
	 * @param p the player to get the attributes from
	 * @return the current attributes of the player
	 */
	public abstract List<AttributeData> getAttributeSnapshots(Player p);

	/**
	 * Applies the base values and modifiers of the given snapshots to the player
	 * @param p the player to restore the attributes of
	 * @param attributeDataList the attribute snapshots to apply
	 */
	public abstract void setAttributeSnapshots(Player p, List<AttributeData> attributeDataList);

	@Nullable
	public abstract CompoundTag2 wrapItem(ItemStack stack);

	public abstract ItemStack unwrapItem(CompoundTag2 nbt);

	@Nullable
	public abstract CompoundTag2 getHeldItem(Player p);

	public abstract void setHeldItem(Player p, CompoundTag2 nbt);

	public abstract String getDisplayName(Player p);

	public abstract void updatePlayer(Player p);

	/**
	 * Opens the lidded block (e.g. a chest) at the specified location
	 * @param world the world where the block is located
	 * @param x the x-location of the block
	 * @param y the y-location of the block
	 * @param z the z-location of the block
	 */
	public abstract void openChest(World world, int x, int y, int z);

	/**
	 * Closes the lidded block (e.g. a chest) at the specified location
	 * @param world the world where the block is located
	 * @param x the x-location of the block
	 * @param y the y-location of the block
	 * @param z the z-location of the block
	 */
	public abstract void closeChest(World world, int x, int y, int z);

	public abstract void disposeObject(Object obj);

	public abstract void setItemNbtTag(ItemMeta meta, String key, @Nullable Tag<?> value);

	@Nullable
	public abstract Tag<?> getItemNbtTag(ItemMeta meta, String key);

	public abstract void mountEntity(Entity passenger, Entity vehicle, int delay);

	public abstract boolean canInteractBlock(World world, int x, int y, int z);

	public abstract Tag<?> createNbtTag(String rawNbt) throws InvalidParameterException;

	public abstract ItemStack setItemTag(ItemStack stack, String rawNbt) throws InvalidParameterException;

	@Nullable
	public abstract String getItemTag(ItemStack stack);

	@Nullable
	public abstract String getItemName(CompoundTag2 nbt);

	public abstract void pushEntity(Entity entity, Vector velocity, double resistance);

	public abstract void registerEntityType(String name);

	public abstract float getAttackDamage(Player p);


	/**
	 * Gets an entity by its entity-id (not uuid!)
	 */
	@Nullable
	public abstract Entity getEntityById(World world, int entityId);

	public abstract Object[] createHologramEquipment(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment);

	public abstract boolean canSpawnAt(Player p, World world, EntityType entityType, double x, double y, double z);

	public abstract double getItemDamage(ItemStack stack);

	public abstract void registerCommand(String commandName, Command command);

	public abstract HelpMap wrapHelpMap(HelpMap helpMap, Runnable rebuildRunnable);

	public abstract void refreshHelpMap(HelpMap helpMap);

	public abstract Object getNmsEntityType(EntityType type, World world);

	@Nullable
	public abstract String getEntityNameTag(Entity entity);

	@Nullable
	public abstract String getDeathSound(Entity entity);

	@Nullable
	public abstract Sound getSoundByName(String name);

	public abstract float getEntityWidth(Entity entity);

	public abstract float getEntityHeight(Entity entity);

	public abstract boolean canSpawnInBlock(World world, int x, int y, int z);

	public abstract Object unwrapNbtTag(Tag<?> nbt);

	// +++

	protected static String getChannelNamespace(){
		// Fixed namespace, identical for every revision.
		return "example-minigame";
	}

	protected static String getTeamColorKey(ChatColor color){
		// Example: key "aB3x" and a color with ordinal 4 give "mbw_aB3xtc_4".
		return "mbw_" + randomKey + "tc_" + color.ordinal();
	}

	protected static String getPlayerKey(){
		// Example with key "aB3x": "mbw_aB3xpv_0". The "pv" infix keeps it apart from the "tc"
		// color keys.
		return "mbw_" + randomKey + "pv_0";
	}
}
