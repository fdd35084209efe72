// Stand-in for the Bukkit API (no registry here serves it): the server, its players, worlds and services.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Merchant;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    int getViewDistance();

    boolean getAllowEnd();

    boolean getAllowNether();

    boolean getOnlineMode();

    String getMotd();

    void setMotd(String motd);

    int broadcastMessage(String message);

    File getWorldContainer();

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    World createWorld(WorldCreator creator);

    boolean unloadWorld(String name, boolean save);

    boolean unloadWorld(World world, boolean save);

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    HelpMap getHelpMap();

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    boolean isPrimaryThread();

    ItemFactory getItemFactory();

    /** The version-bound helpers of the server (none where the server has no version of its own). */
    default UnsafeValues getUnsafe() {
        // Always null in this stub, unlike a running Bukkit server, whose implementation returns
        // its own helper object for legacy materials, so callers must handle null here.
        return null;
    }

    ScoreboardManager getScoreboardManager();

    Inventory createInventory(InventoryHolder owner, InventoryType type);

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);

    Inventory createInventory(InventoryHolder owner, int size) throws IllegalArgumentException;

    Inventory createInventory(InventoryHolder owner, int size, String title) throws IllegalArgumentException;

    Merchant createMerchant(String title);

    BlockData createBlockData(Material material);

    BlockData createBlockData(String data) throws IllegalArgumentException;

    BlockData createBlockData(Material material, String data) throws IllegalArgumentException;

    PlayerProfile createPlayerProfile(UUID uniqueId, String name);

    PlayerProfile createPlayerProfile(UUID uniqueId);

    PlayerProfile createPlayerProfile(String name);
}
