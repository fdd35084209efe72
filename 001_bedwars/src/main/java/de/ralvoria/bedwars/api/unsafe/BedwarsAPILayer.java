/*
 * Declares, as abstract methods, what the API needs from the plug-in: its sub-APIs, addon
 * bookkeeping, GUI opening, sounds, block data, migration processes and hook checks. A concrete
 * subclass is assigned to the static INSTANCE field, and API code calls these methods through that
 * field. Nothing here is implemented, so every behaviour comes from that subclass; a call through
 * INSTANCE before it is assigned fails with a NullPointerException.
 */
package de.ralvoria.bedwars.api.unsafe;

import de.ralvoria.bedwars.api.AddonAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaPersistentStorage;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.arena.picker.ArenaPickerAPI;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.configuration.ConfigurationAPI;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.hook.Hook;
import de.ralvoria.bedwars.api.hook.HookAPI;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.message.MessageAPI;
import de.ralvoria.bedwars.api.player.PlayerDataAPI;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.NMSHelper;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The bridge between the API and the plug-in that implements it. The plug-in sets {@link #INSTANCE}
 * while it enables; the static entry points of the API forward to it.
 */
public abstract class BedwarsAPILayer {
	
	/**
	 * Static and not final, so it is assigned from outside rather than in an initializer, and it
	 * stays null until that happens.
	 */
	public static BedwarsAPILayer INSTANCE;
	
	public abstract JavaPlugin getPlugin();
	
	public abstract boolean reload(@Nullable CommandSender sender);
	
	public abstract PluginState getState();
	
	public abstract GameAPI getGameAPI();
	
	public abstract ArenaPickerAPI getArenaPickerAPI();
	
	public abstract PlayerDataAPI getPlayerDataAPI();
	
	public abstract MessageAPI getMessageAPI();
	
	public abstract ConfigurationAPI getConfigurationAPI();
	
	/**
	 * Unlike the other sub-APIs, the remote API has a setter, so it can be swapped after the layer
	 * exists.
	 */
	public abstract RemoteAPI getRemoteAPI();
	
	public abstract void setRemoteAPI(RemoteAPI remoteAPI);
	
	public abstract HookAPI getHookAPI();
	
	public abstract AddonAPI getAddonAPI();
	
	public abstract Helper getHelper();
	
	public abstract NMSHelper getNMSHelper();
	
	public abstract CommandsCollection getRootCommandsCollection();
	
	/**
	 * Marked nullable, so callers must handle a name that matches no team.
	 */
	public abstract @Nullable Team getTeamByName(String name);
	
	/**
	 * Three overloads build a Message from a single string, from a list of lines, or from a key
	 * together with a default text.
	 */
	public abstract Message newMessageInstance(String message);
	
	public abstract Message newMessageInstance(List<String> lines);
	
	public abstract Message newMessageInstance(String key, String defaultMessage);
	
	/**
	 * Registration results come back as booleans, and isRegisteredAddon lets callers check the
	 * state first.
	 */
	public abstract boolean registerAddon(BedwarsAddon addon);
	
	public abstract boolean unregisterAddon(BedwarsAddon addon);
	
	public abstract boolean isRegisteredAddon(BedwarsAddon addon);
	
	public abstract File getAddonDataFolder(BedwarsAddon addon);
	
	public abstract @Nullable CommandsCollection getAddonCommandsCollection(BedwarsAddon addon);
	
	/**
	 * Only the anvil overload returns the opened Inventory; the villager and chest overloads
	 * return nothing.
	 */
	public abstract Inventory open(AnvilGUI gui, Player player);
	
	public abstract void open(VillagerGUI gui, Player player);
	
	public abstract void open(ChestGUI gui, Player player);
	
	public abstract void removeSpecialItemUseSession(SpecialItemUseSession session);
	
	public abstract boolean takeItemSpecialItemUseSession(SpecialItemUseSession session);
	
	/**
	 * Nullable, so a world may have no storage and callers must check before using it.
	 */
	public abstract @Nullable WorldStorage getWorldStorage(World world);
	
	public abstract void onReady(Runnable runnable);
	
	public abstract void playSound(Player player, String soundName);
	
	public abstract void playSound(Location location, String soundName);
	
	public abstract MigrationProcess initMigrationProcess(MigrationProcess.Origin origin);
	
	public abstract MigrationProcess[] getRunningMigrationProcesses();
	
	/**
	 * Of the three block-data factories only parsing is marked nullable, as a string may not
	 * parse; the block and material variants are not.
	 */
	public abstract @Nullable PersistentBlockData blockDataParse(String str);
	
	public abstract PersistentBlockData blockDataFromBlock(Block block);
	
	public abstract PersistentBlockData blockDataFromMaterial(Material material);
	
	public abstract boolean isApplicable(TeamEnchantment.Target target, ItemStack item);
	
	public abstract ClassLoader getOriginalClassLoader();
	
	public abstract boolean isActive(Hook hook);
	
	public abstract void setPersistentStorage(Arena arena, ArenaPersistentStorage storage);
}
