/*
 * Declares one set of helpers whose working implementation is not built here: the static get()
 * fetches it from BedwarsAPILayer.INSTANCE, and callers use that instance. Methods annotated
 * @Nullable may give back null, so callers check before use. The async methods hand their results
 * to a callback and do not return them.
 */
package de.ralvoria.bedwars.tools;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionType;

/**
 * General helpers that the plug-in offers to itself and to add-ons: parsing and formatting,
 * item stacks, player names, lookups by name, sounds and async world access. The plug-in's
 * implementation is reached through {@link #get()}.
 */
public interface Helper {

	int getJavaVersion();

	/**
	 * The boxed return types let the result be null, as the annotation allows, so unboxing an
	 * unchecked result throws a NullPointerException.
	 */
	@Nullable Integer parseInt(String str);

	@Nullable Long parseLong(String str);

	@Nullable Double parseDouble(String str);

	/**
	 * Java picks among these overloads by static type, so an int argument goes to the long
	 * version, not the double one.
	 */
	String formatNumber(long number);

	String formatNumber(double number);

	String formatNumber(BigDecimal number);

	String formatDuration(long ms);

	@Nullable Double evaluateString(String str);

	/**
	 * Check the result for null before using the stack.
	 */
	@Nullable ItemStack parseItemStack(String str);

	String composeItemStack(ItemStack itemStack);

	ItemStack dye(ItemStack itemStack, DyeColor color);

	void setUnbreakable(ItemMeta itemMeta, boolean unbreakable);

	String replacePAPIPlaceholders(String str, Player player);

	@Nullable String getPlayerNickName(Player player);

	String getNickedPlayerRealName(Player player);

	String getPlayerDisplayName(Player player);

	@Nullable Player getPlayerByName(String username);

	boolean isBedrockPlayer(UUID uuid);

	boolean isBedrockPlayer(OfflinePlayer offlinePlayer);

	@Nullable EntityType getEntityTypeByName(String name);

	int copy(InputStream is, OutputStream os);

	JsonObject parseSNBTAsJson(String nbt);

	String composeJsonAsSNBT(JsonObject json);

	boolean setPlayerArmor(Player player, ItemStack armor, boolean dropIfNotFilled);

	void givePlayerItem(Player player, ItemStack itemStack);

	@Nullable Material getMaterialByName(String name);

	@Nullable Effect getEffectByName(String name);

	@Nullable PotionType getPotionTypeByName(String name);

	@Nullable Sound getSoundByName(String name);

	@Nullable Enchantment getEnchantmentByName(String name);

	Material getBlockVariant(Material matInventory);

	Material getInventoryVariant(Material matBlock);

	void synchronize(Runnable runn);

	int getMinHeight(World world);

	/**
	 * Either the whole Pair or, since Pair accepts nulls, each of its parts may be null.
	 */
	@Nullable Pair<String, String> getPlayerSkinData(Player player);

	/**
	 * The parameter is fully qualified because org.bukkit.ChatColor is imported under the same
	 * simple name.
	 */
	ChatColor getBukkitChatColorFromBungee(net.md_5.bungee.api.ChatColor bungeeColor);

	/**
	 * Code that needs the block or chunk must run inside the callback, because nothing is
	 * returned.
	 */
	void getBlockAsync(World world, int x, int y, int z, Consumer<Block> callback);

	void getChunkAsync(World world, int x, int z, Consumer<Chunk> callback);

	/**
	 * The callback may be null when no notice is wanted.
	 */
	void teleportAsync(Entity entity, Location loc, @Nullable Runnable callback);

	void playSound(Player player, Location loc, Sound sound, float volume, float pitch);

	void playSound(Location loc, Sound sound, float volume, float pitch);

	void playCustomSound(Player player, Location loc, String sound, float volume, float pitch);

	void playCustomSound(Location loc, String sound, float volume, float pitch);

	boolean isInteractableBlock(Material type);

	int takeItems(Player player, ItemStack itemStack, int amount);

	int giveItems(Player player, ItemStack itemStack, boolean forceInventory);

	/**
	 * The implementation that the running plug-in has installed.
	 */
	public static Helper get() {
		// Nothing is cached here, so each call returns what the layer holds at that moment.
		return BedwarsAPILayer.INSTANCE.getHelper();
	}
}
