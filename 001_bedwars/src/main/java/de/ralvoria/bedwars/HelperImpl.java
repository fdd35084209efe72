/*
 * Implements the public Helper API as a facade. Most methods null-check their arguments with
 * Validate and then delegate to internal utilities for number formatting, item and material
 * parsing, Bukkit lookups, scheduling and teleporting. The logic that lives here walks registered
 * hooks for placeholders, nicknames and Bedrock detection. It also converts between SNBT and JSON
 * through the version's NMS layer and picks how to play sounds from the running server's version
 * number.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.NicknamingHook;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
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

public class HelperImpl implements Helper {
	
	@Override
	public int getJavaVersion() {
		return ConfigUtil.getJavaVersion();
	}

	@Override
	public @Nullable Integer parseInt(String str) {
		return NumberFormatter.parseInt(str);
	}

	@Override
	public @Nullable Long parseLong(String str) {
		return NumberFormatter.parseLong(str);
	}

	@Override
	public @Nullable Double parseDouble(String str) {
		return NumberFormatter.parseDouble(str);
	}

	@Override
	public String formatNumber(final long number) {
		return NumberFormatter.formatNumber(number);
	}

	@Override
	public String formatNumber(final double number) {
		return NumberFormatter.formatNumber(number);
	}

	@Override
	public String formatNumber(final BigDecimal number) {
		Validate.notNull(number, "number");

		return NumberFormatter.formatNumber(number);
	}

	@Override
	public String formatDuration(final long ms) {
		return NumberFormatter.formatDuration(ms);
	}

	@Override
	public @Nullable Double evaluateString(final String str) {
		Validate.notNull(str, "string");

		// Uses the expression parser rather than parseDouble, so the input is read as an
		// expression and not only as a literal number.
		return NumberFormatter.parseDoubleExpression(str);
	}

	@Override
	public @Nullable ItemStack parseItemStack(final String str) {
		Validate.notNull(str, "string");

		return ItemUtils.parseItem(str);
	}

	@Override
	public String composeItemStack(final ItemStack itemStack) {
		return ItemUtils.toKey(itemStack);
	}

	@Override
	public ItemStack dye(final ItemStack itemStack, final DyeColor color) {
		Validate.notNull(itemStack, "itemStack");
		Validate.notNull(color, "color");

		return ItemUtils.dye(itemStack, color);
	}

	@Override
	public void setUnbreakable(final ItemMeta itemMeta, final boolean unbreakable) {
		Validate.notNull(itemMeta, "itemMeta");

		ItemUtils.setUnbreakable(itemMeta, unbreakable);
	}

	@Override
	public String replacePAPIPlaceholders(String str, final Player player) {
		Validate.notNull(str, "str");
		Validate.notNull(player, "player");

		// Each placeholder hook receives the previous hook's output, so replacements chain in the
		// order getHooksOfType returns them. With no hooks, the string comes back unchanged.
		for (final AbstractPlaceholderHook papiHook: ServiceRegistry.hookManager.getHooksOfType(AbstractPlaceholderHook.class))
			str = papiHook.replacePlaceholders(player, str);

		return str;
	}

	@Override
	public @Nullable String getPlayerNickName(final Player player) {
		Validate.notNull(player, "player");

		// The first nickname hook that returns a non-null nickname wins and later hooks are not
		// asked. If no hook answers, the result is null.
		for (final NicknamingHook hook: Registries.nicknamingHookRunnables.getKeys()) {
			final String nick = hook.getNickname(player);

			if (nick != null)
				return nick;
		}

		return null;
	}

	@Override
	public String getNickedPlayerRealName(final Player player) {
		Validate.notNull(player, "player");

		return BukkitLookup.getRealName(player);
	}

	@Override
	public String getPlayerDisplayName(final Player player) {
		Validate.notNull(player, "player");

		return BukkitLookup.getPlayerDisplayName(player);
	}

	@Override
	public @Nullable Player getPlayerByName(final String username) {
		Validate.notNull(username, "name");

		return BukkitLookup.getPlayerByName(username);
	}

	@Override
	public boolean isBedrockPlayer(final UUID uuid) {
		Validate.notNull(uuid, "uuid");

		// The loop returns on its first iteration, so only the first Bedrock hook's answer counts,
		// whether true or false. Without any such hook, every player counts as non-Bedrock.
		for (final BedrockPlayerHook hook: ServiceRegistry.hookManager.getHooksOfType(BedrockPlayerHook.class))
			return hook.isBedrockPlayer(uuid);

		return false;
	}

	@Override
	public boolean isBedrockPlayer(final OfflinePlayer offlinePlayer) {
		Validate.notNull(offlinePlayer, "player");

		// Routes through the UUID overload so both variants share the same hook lookup.
		return isBedrockPlayer(offlinePlayer.getUniqueId());
	}

	@Override
	public @Nullable EntityType getEntityTypeByName(final String name) {
		Validate.notNull(name, "name");

		return BukkitLookup.getEntityType(name);
	}
	
	@Override
	public int copy(final InputStream is, final OutputStream os) {
		Validate.notNull(is, "is");
		Validate.notNull(os, "os");

		return IOUtil.copy(is, os);
	}

	@Override
	public JsonObject parseSNBTAsJson(final String nbt) {
		Validate.notNull(nbt, "nbt");

		try {
			// Any failure, including a ClassCastException when the parsed root is not a JSON
			// object, is rethrown as an IllegalArgumentException wrapping the cause.
			return (JsonObject) ServerVersion.getNms().parseSnbt(nbt).toJson();
		} catch (Exception exc){
			throw new IllegalArgumentException(exc);
		}
	}

	@Override
	public String composeJsonAsSNBT(final JsonObject json) {
		Validate.notNull(json, "json");

		// The cast assumes Tag.fromJson returns a CompoundTag2 for an object. Unlike
		// parseSNBTAsJson, exceptions here are not wrapped.
		return ServerVersion.getNms().toSnbt((CompoundTag2) Tag.fromJson(json));
	}

	@Override
	public boolean setPlayerArmor(final Player player, final ItemStack armor, final boolean dropIfNotFilled) {
		Validate.notNull(player, "player");
		Validate.notNull(armor, "armor");

		return BukkitLookup.equipArmor(player, armor, dropIfNotFilled);
	}

	@Override
	public void givePlayerItem(final Player player, final ItemStack itemStack) {
		Validate.notNull(player, "player");
		Validate.notNull(itemStack, "itemStack");

		BukkitLookup.giveItems(player, itemStack);
	}

	@Override
	public @Nullable Material getMaterialByName(final String name) {
		Validate.notNull(name, "name");

		return MaterialUtil.parseMaterial(name);
	}


	@Override
	public @Nullable Effect getEffectByName(final String name) {
		Validate.notNull(name, "name");

		return BukkitLookup.getEffect(name);
	}

	@Override
	public @Nullable PotionType getPotionTypeByName(final String name) {
		Validate.notNull(name, "name");

		return BukkitLookup.getPotionType(name);
	}

	@Override
	public @Nullable Sound getSoundByName(final String name) {
		Validate.notNull(name, "name");

		return BukkitLookup.getSound(name);
	}

	@Override
	public @Nullable Enchantment getEnchantmentByName(final String name) {
		Validate.notNull(name, "name");

		return BukkitLookup.getEnchantment(name);
	}

	@Override
	public Material getBlockVariant(final Material matInventory) {
		Validate.notNull(matInventory, "material");

		return MaterialUtil.toBlockMaterial(matInventory);
	}

	@Override
	public Material getInventoryVariant(final Material matBlock) {
		Validate.notNull(matBlock, "material");

		return MaterialUtil.toItemMaterial(matBlock);
	}

	@Override
	public void synchronize(final Runnable runn) {
		Validate.notNull(runn, "runn");

		// Runs the task through the scheduler's main-thread path.
		Scheduler.runOnMainThread(runn);
	}

	@Override
	public int getMinHeight(final World world) {
		Validate.notNull(world, "world");

		return BukkitLookup.getMinHeight(world);
	}

	@Override
	public @Nullable Pair<String, String> getPlayerSkinData(final Player player) {
		Validate.notNull(player, "player");

		// The skin is fetched for the live player, the right side of the Either. A null skin gives
		// null; otherwise the pair is (value, signature).
		final PlayerSkin skin = ServiceRegistry.skinFetcher.getSkin(Either.right(player));

		return skin == null ? null : new Pair<>(skin.getValue(), skin.getSignature());
	}

	@Override
	public ChatColor getBukkitChatColorFromBungee(final net.md_5.bungee.api.ChatColor bungeeColor) {
		Validate.notNull(bungeeColor, "chatColor");

		return LegacyColor.fromBungee(bungeeColor);
	}

	@Override
	public void getBlockAsync(final World world, final int x, final int y, final int z, final Consumer<Block> callback) {
		Validate.notNull(world, "world");
		Validate.notNull(callback, "callback");

		BukkitLookup.getBlockAsync(world, x, y, z, callback);
	}

	@Override
	public void getChunkAsync(final World world, final int x, final int z, final Consumer<Chunk> callback) {
		Validate.notNull(world, "world");
		Validate.notNull(callback, "callback");

		BukkitLookup.getChunkAsync(world, x, z, callback);
	}

	@Override
	public void teleportAsync(final Entity entity, final Location loc, final @Nullable Runnable callback) {
		Validate.notNull(entity, "entity");
		Validate.notNull(loc, "location");

		// Without a callback, the teleport manager's plain overload is used, so null is never
		// passed on.
		if(callback == null)
			ServiceRegistry.teleportManager.teleport(entity, loc);
		else
			ServiceRegistry.teleportManager.teleport(entity, loc, callback);
	}

	@Override
	public void playSound(final Player player, final Location loc, final Sound sound, final float volume, final float pitch) {
		Validate.notNull(player, "player");
		Validate.notNull(loc, "location");
		Validate.notNull(sound, "sound");

		final ServerVersion2 serverVersion = ServerVersion.getCurrentHandler();

		// From version 19 on, the sound goes through the NMS handler with a fresh seed from
		// ThreadLocalRandom; below that, Bukkit's player.playSound is used. For example, version
		// 20 takes the NMS path and 18 takes the Bukkit one. The cast requires the handler to be
		// an NmsHandler from 19 on.
		if(serverVersion.getVersion() >= 19) {
			((NmsHandler) serverVersion.getHandler()).playSound(
					player,
					loc,
					sound,
					volume,
					pitch,
					ThreadLocalRandom.current().nextLong()
			);
		} else
			player.playSound(loc, sound, volume, pitch);
	}

	@Override
	public void playSound(final Location loc, final Sound sound, final float volume, final float pitch) {
		Validate.notNull(loc, "location");
		Validate.notNull(sound, "sound");

		final ServerVersion2 serverVersion = ServerVersion.getCurrentHandler();

		// Same split as the player overload, but below 19 the sound plays through the location's
		// world, so loc must have a world.
		if(serverVersion.getVersion() >= 19) {
			((NmsHandler) serverVersion.getHandler()).playSound(
					loc,
					sound,
					volume,
					pitch,
					ThreadLocalRandom.current().nextLong()
			);
		} else
			loc.getWorld().playSound(loc, sound, volume, pitch);
	}

	@Override
	public void playCustomSound(final Player player, final Location loc, final String sound, final float volume, final float pitch) {
		Validate.notNull(player, "player");
		Validate.notNull(loc, "location");
		Validate.notNull(sound, "sound");

		final ServerVersion2 serverVersion = ServerVersion.getCurrentHandler();

		// Custom sounds are skipped silently below version 9; for example, version 8 returns
		// without playing anything.
		if(serverVersion.getVersion() < 9)
			return;

		// Versions 9 to 18 rely on the handler being an InteractionVersionAdapter. From 19 on it must
		// be an NmsHandler.
		if(serverVersion.getVersion() >= 19) {
			((NmsHandler) serverVersion.getHandler()).playCustomSound(
					player,
					loc,
					sound,
					volume,
					pitch,
					ThreadLocalRandom.current().nextLong()
			);
		} else
			((InteractionVersionAdapter) serverVersion.getHandler()).playCustomSound(player, loc, sound, volume, pitch);
	}

	@Override
	public void playCustomSound(final Location loc, final String sound, final float volume, final float pitch) {
		Validate.notNull(loc, "location");
		Validate.notNull(sound, "sound");

		final ServerVersion2 serverVersion = ServerVersion.getCurrentHandler();

		if(serverVersion.getVersion() < 9)
			return;

		// Uses the same 9 and 19 thresholds and handler casts as the player overload.
		if(serverVersion.getVersion() >= 19) {
			((NmsHandler) serverVersion.getHandler()).playCustomSound(
					loc,
					sound,
					volume,
					pitch,
					ThreadLocalRandom.current().nextLong()
			);
		} else
			((InteractionVersionAdapter) serverVersion.getHandler()).playCustomSound(loc, sound, volume, pitch);
	}
	
	@Override
	public boolean isInteractableBlock(Material type) {
		Validate.notNull(type, "material");

		// Looks the type up in the interactable-materials set from MaterialUtil.
		return MaterialUtil.getInteractableMaterials().contains(type);
	}

	@Override
	public int takeItems(Player player, ItemStack itemStack, int amount) {
		Validate.notNull(player, "player");
		Validate.notNull(itemStack, "itemStack");

		// amount is not checked here; its range handling and the returned count come from
		// BukkitLookup.takeItems.
		return BukkitLookup.takeItems(player, itemStack, amount);
	}

	@Override
	public int giveItems(Player player, ItemStack itemStack, boolean forceInventory) {
		Validate.notNull(player, "player");
		Validate.notNull(itemStack, "itemStack");

		// The returned count is passed through unchanged from BukkitLookup.giveItems.
		return BukkitLookup.giveItems(player, itemStack, forceInventory);
	}
	
}
