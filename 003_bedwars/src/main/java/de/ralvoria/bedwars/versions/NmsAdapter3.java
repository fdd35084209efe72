/*
 * Defines the version-independent contract that each server-version adapter subclass fills in for
 * items, entities, packets, chunks, worlds, skulls and stored flags. The abstract methods carry
 * that contract, and the few concrete members are shared helpers. handleRespawn moves a dead
 * player back into their arena and, if they are registered there, adds them as a spectator.
 * getTeamTag builds team names from a random tag that is made once when the class loads, so the
 * names stay stable until the server restarts.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.api.gui.AnvilGUI;
import de.ralvoria.bedwars.ArenaPlayers;
import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.Value;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.SkinData;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Skull;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public abstract class NmsAdapter3 {

	/**
	 * Four characters are chosen once per class load and shared by every adapter instance, so team
	 * tags differ between restarts but not within one run.
	 */
	private static final String randomTag;

	static {
		final String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIKLMNOPQRSTUVWXYZ01233456789@_";
		final char[] chars = new char[4];

		// Each of the four characters is drawn at random from the letters string, using the shared
		// random source in BedwarsUtil.
		for(int i = 0; i < chars.length; i++)
			chars[i] = letters.charAt(BedwarsUtil.RAND.nextInt(letters.length()));

		randomTag = new String(chars);
	}

	public abstract ItemStack removeAttributes(ItemStack item);

	public abstract ItemStack setUnbreakable(ItemStack item, boolean ub);

	public abstract ItemStack setSpawnEggType(ItemStack eggItem, EntityType entityType);

	public abstract EntityType getSpawnEggType(ItemStack eggItem);

	public abstract void setEntityFlagValue(Entity entity, CompoundFlag flag);

	public abstract boolean isModernVersion();

	public abstract CompoundFlag getEntityFlag(Entity entity);

	public abstract void sendTime(Player player, long time);

	public abstract void playSound(Player player, int x, float volume);

	public abstract void sendTeamMessage(List<Player> getters, List<Player> players, ChatColor color);

	public abstract void sendColoredMessage(List<Player> getters, ChatColor color);

	public abstract void playSoundFor(Entity entity, Player getter, float volume);

	public abstract void hidePlayers(List<Player> getters, List<Player> players);

	public abstract void showPlayers(List<Player> getters, List<Player> players);

	public abstract void setEntityMetadata(Entity entity, int index, Object value);

	public abstract void setEntityInt(Entity entity, int x);

	public abstract void setEntityDouble(Entity entity, double x);

	public abstract void setEntityFloat(Entity entity, float x);

	public abstract void setEntityBoolean(Entity entity, boolean state);

	public abstract void teleportEntity(Entity entity, Location loc);

	public abstract void moveEntity(Entity entity, Location loc);

	public abstract Collection<? extends Player> getOnlinePlayers();

	public abstract void setBlockAt(Location loc, Material material, byte data);

	public abstract void loadChunkArea(World world, int x, int z);

	public abstract void sendChunkTo(Chunk chunk, Player... getters);

	public abstract void refreshChunk(Chunk chunk);

	public abstract void setLevel(Player player, int lvl);

	public abstract void refreshInventory(Player player);

	public abstract String getPlayerDisplayName(Player player);

	public abstract void showPlayersWithin(Player player, List<Player> players, int radius);

	public abstract void applyTo(PlayerInfoData data, Player player);

	public abstract void sendTitle(final String title, final String subtitle, final Player player, final int fadein, final int stay, final int fadeout);

	public abstract String translateColor(String s);

	public abstract void sendRawMessage(Player player, String message);

	public abstract Inventory createAnvilInventory(AnvilGUI gui, Player player);

	@Nullable
	public abstract CompoundFlag getLocationFlag(Location loc);

	public abstract void setLocationFlag(Location loc, CompoundFlag flag);

	public abstract Object getWorldHandle(World world);

	public abstract void setWorldHandle(World world, Object handle);

	public abstract Object getWorldSettings(World world);

	public abstract void resetPlayer(Player player);

	public abstract void killEntity(Entity entity);

	public abstract Entity spawnEntity(World world, EntityType type, CompoundFlag flag);

	@Nullable
	public abstract String getPlayerTeam(Player player);

	public abstract void hideEntity(Entity entity);

	public abstract SkinData loadPlayerData(File file, Player player);

	public abstract void sendPacket(Player player, Object packet);

	public abstract void setSkullOwner(Skull skull, String name);

	@Nullable
	public abstract String getSkullOwner(Skull skull);

	public abstract void setSkullMetaOwner(SkullMeta meta, String name);

	@Nullable
	public abstract String getSkullMetaOwner(SkullMeta meta);

	public abstract void applyWorldRules(World world);

	public abstract void setWorldFlag(World world, boolean enabled);

	public abstract void setWorldRule(World world, boolean state);

	public abstract List<Player> getPlayersInChunk(World world, int x, int z);

	public abstract List<AttributeData> getHotbarFlags(Player player);

	public abstract void setHotbarFlags(Player player, List<AttributeData> flags);

	@Nullable
	public abstract CompoundFlag getItemFlag(ItemStack item);

	public abstract void setPlayerFlag(Player player, CompoundFlag flag);

	public abstract void cleanWorld(World world);

	public abstract ItemStack createItemFromFlag(CompoundFlag flag);

	@Nullable
	public abstract CompoundFlag getPlayerFlag(Player player);

	public abstract void setBlockRegion(World world, int chunkX, int chunkZ, int y);

	public abstract void clearBlockRegion(World world, int chunkX, int chunkZ, int y);

	public abstract void releaseHandle(Object handle);

	public abstract void setMetaValue(ItemMeta meta, String id, Value<?> value);

	@Nullable
	public abstract Value<?> getMetaValue(ItemMeta meta, String id);

	public abstract void setLeashTarget(Entity entity, Entity target, int attachmentId);

	public abstract boolean isProtectedBlock(World world, int x, int y, int z);

	/**
	 * Implementations may reject a tag with the declared InvalidParameterException, so callers
	 * that set tags must be ready to handle it.
	 */
	public abstract ItemStack setItemTag(ItemStack item, String tag) throws InvalidParameterException;

	public abstract String getItemTag(ItemStack item);

	public abstract void clearPlayerEffects(Player player);

	public abstract void pushEntity(Entity entity, Vector vec);

	/**
	 * Subclasses can use this fixed name where they need one, and may override it.
	 */
	protected String getPluginName(){
		return "example-bedwars";
	}

	/**
	 * Does nothing unless the player is still dead, so calling it for a player who has already
	 * respawned has no effect.
	 */
	protected void handleRespawn(Player player){
		if(player.isDead()){
			// The arena lookup and the ArenaPlayers check below are independent, so a player can
			// go through both the arena respawn and the spectator step in one call.
			final Arena2 arena1 = BedwarsUtil.getPlayerArena(player);

			if(arena1 != null)
				arena1.handleRespawn(player, (PlayerRespawnEvent) null);

			// Only players registered in ArenaPlayers.players become spectators, and they join the
			// arena stored in that entry, not the arena found above.
			if(ArenaPlayers.players.containsKey(player)){
				final Arena2 arena2 = ArenaPlayers.players.get(player).getArena();

				if(arena2 != null){
					final Location loc = ArenaPlayers.getSpectatorLocation(arena2);

					// Without a spectator location the player is not added, and gets the failure
					// message instead.
					if(loc != null)
						arena2.addSpectator(player, loc);
					else
						BedwarsUtil.sendMessage(player, MessageBuilder.fromMessages(Message.SpectatorAdd_Failed_MissingLocation));
				}
			}
		}
	}

	/**
	 * The tag joins "mbw_", the per-run random tag, "tc_" and the color's enum ordinal. For
	 * example, a color with ordinal 4 gives "mbw_" + the four characters + "tc_4", so each color
	 * maps to exactly one name in a run.
	 */
	protected static String getTeamTag(ChatColor color){
		return "mbw_" + randomTag + "tc_" + color.ordinal();
	}

	@Nullable
	public abstract String[] getPlayerSignLines(Player player);
}
