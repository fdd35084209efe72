/*
 * Sends the sender a block of diagnostic lines, one per entry and each as yellow key and gray
 * value: plugin, server and Java versions, arena and player counts from the arena manager, heap
 * use and thread count. It takes no arguments and offers no completions.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Hidden admin command that prints the state of the plugin and the server, as asked for when
 * looking into a problem: versions, arenas, players and memory.
 */
public class DebugCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		final Runtime runtime = Runtime.getRuntime();
		// Used heap is allocated minus free memory, cut to whole mebibytes by integer division, so
		// 1,610,612,736 bytes show as 1536.
		final long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
		final long maxMb = runtime.maxMemory() / (1024L * 1024L);

		sender.sendMessage(ChatColor.GOLD + "---- " + ChatColor.YELLOW + "MBedwars debug" + ChatColor.GOLD + " ----");
		sendEntry(sender, "Plugin version", MBedwars.instance.getDescription().getVersion());
		sendEntry(sender, "Server", Bukkit.getName() + " " + Bukkit.getVersion() + " (" + Bukkit.getBukkitVersion() + ")");
		sendEntry(sender, "Java", System.getProperty("java.version") + " (" + System.getProperty("os.name") + ")");
		sendEntry(sender, "Arenas", ServiceRegistry.arenaManager.getAll().size() + " (" + ServiceRegistry.arenaManager.getRunningArenas().size() + " running)");
		// Players in arenas are counted by the arena manager, online players by the server, so
		// both numbers can differ.
		sendEntry(sender, "Players", ServiceRegistry.arenaManager.getPlayersInArenas().size() + " in arenas, " + Bukkit.getOnlinePlayers().size() + " online");
		sendEntry(sender, "Memory", usedMb + " / " + maxMb + " MB");
		// Thread.activeCount is only an estimate, and only covers the current thread's group.
		sendEntry(sender, "Threads", "" + Thread.activeCount());
	}

	/**
	 * Every line starts with a space, so entries sit indented below the gold header.
	 */
	private static void sendEntry(CommandSender sender, String key, String value){
		sender.sendMessage(" " + ChatColor.YELLOW + key + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + value);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}
}
