/*
 * Sub-command that prints all arenas known to RemoteAPI, sorted by name ignoring case. Each arena
 * gets one line with its status and player count. Arenas that are not local also show their bungee
 * channel name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Lists every known arena (of this server and, with a proxy, of the others) with its status and
 * player count.
 */
public class ArenaListCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// Copied into a new list so that sorting leaves the collection returned by the API
		// untouched.
		final List<RemoteArena> arenas = new ArrayList<>(RemoteAPI.get().getArenas());

		arenas.sort(Comparator.comparing(RemoteArena::getName, String.CASE_INSENSITIVE_ORDER));

		// With no arenas, a single line "Arenas:" is sent, followed by the configured "none" text.
		if(arenas.isEmpty()){
			sender.sendMessage(ChatColor.GOLD + "Arenas: " + ChatColor.RED + MessageBuilder.ofConfig(Message.None).done(sender));
			return;
		}

		sender.sendMessage(ChatColor.GOLD + "Arenas (" + arenas.size() + "):");

		for(RemoteArena arena:arenas){
			sender.sendMessage(" " + ChatColor.YELLOW + ChatColor.BOLD + arena.getName()
					+ ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + arena.getStatus().name()
					+ ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + arena.getPlayersCount() + "/" + arena.getMaxPlayers()
					+ (arena.isLocal() ? "" : ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + arena.getRemoteServer().getBungeeChannelName()));
		}
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}

	/**
	 * Counts the same arena collection that onFire lists, fetched again and not sorted.
	 */
	@Override
	public Integer getContentAmount(CommandSender sender){
		return RemoteAPI.get().getArenas().size();
	}
}
