/*
 * Base for the plugin's sub command handlers. It ties them to the plugin instance, gives an empty
 * onRegister for subclasses to override, and supplies tab-completion helpers. Each completer
 * builds a new list of candidate names for arenas, players, spawner types, teams, backups, worlds,
 * addons, layouts or numbers. It keeps those that start with the search text, comparing lowercased
 * forms except for numbers. getBukkitLabel extracts the root label from a usage string.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.command.CommandHandler;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class SubCommand2 implements CommandHandler {

	@Override
	public Plugin getPlugin(){
		return MBedwars.instance;
	}
	
	@Override
	public void onRegister(SubCommand command){}

	/**
	 * The label the plugin's command was run with, e.g. "bw" of "/bw arena list ...", taken from
	 * the usage that the handler gets.
	 */
	public String getBukkitLabel(String fullUsage){
		// For example, "/bw arena list" gives "bw", and a usage with no space, such as "/bw",
		// gives "bw" as well.
		final String usage = fullUsage.startsWith("/") ? fullUsage.substring(1) : fullUsage;
		final int end = usage.indexOf(' ');

		return end >= 0 ? usage.substring(0, end) : usage;
	}
	
	// ==========================
	// =========  Utils  ========
	// ==========================
	
	public List<String> completeArenas(){
		return completeArenas(false);
	}

	public List<String> completeArenas(boolean forceCached){
		return completeArenas(forceCached, "");
	}
	
	public List<String> completeArenas(String search){
		return completeArenas(false, search);
	}

	/**
	 * Names come from RemoteAPI's arena list and keep their own case, and only the comparison is
	 * lowercased. An empty search matches every name.
	 */
	public List<String> completeArenas(boolean forceCached, String search){
		final String lowerSearch = search.toLowerCase();

		if(forceCached || this instanceof RemoteArenaCommandHandler){
			return RemoteAPI.get().getArenas().stream()
					.map(RemoteArena::getName)
					.filter((name) -> name.toLowerCase().startsWith(lowerSearch))
					.collect(Collectors.toList());
		}else{
			return RemoteAPI.get().getArenas().stream()
					.map(RemoteArena::getName)
					.filter((name) -> name.toLowerCase().startsWith(lowerSearch))
					.collect(Collectors.toList());
		}
	}

	public List<String> completeArenasOrWildcard(){
		return completeArenasOrWildcard("");
	}

	public List<String> completeArenasOrWildcard(String search){
		// The capacity is only a size hint: local arena count plus one for the wildcard.
		final List<String> possible = new ArrayList<>(ServiceRegistry.arenaManager.getAll().size() + 1);

		// "*" is offered only when the search is empty or is "*" itself.
		if("*".startsWith(search))
			possible.add("*");

		possible.addAll(this.completeArenas(search));
		return possible;
	}

	public List<String> completePlayers(){
		return completePlayers(false, "");
	}

	public List<String> completePlayers(String search){
		return completePlayers(false, search);
	}
	
	public List<String> completePlayers(boolean forceCached){
		return completePlayers(forceCached, "");
	}
	
	/**
	 * forceCached lists players known to RemoteAPI. Otherwise only players online on this Bukkit
	 * server are listed.
	 */
	public List<String> completePlayers(boolean forceCached, String search){
		final String lowerSearch = search.toLowerCase();
		
		if(forceCached){
			return RemoteAPI.get().getOnlinePlayers().stream()
					.map(RemotePlayer::getName)
					.filter((name) -> name.toLowerCase().startsWith(lowerSearch))
					.collect(Collectors.toList());
		}else{
			return Bukkit.getOnlinePlayers().stream()
					.map(Player::getName)
					.filter((name) -> name.toLowerCase().startsWith(lowerSearch))
					.collect(Collectors.toList());
		}
	}

	public List<String> completeSpawners(){
		// An unfiltered copy of every registered drop type key.
		return new ArrayList<>(Registries.dropTypes.getKeys());
	}

	public List<String> completeSpawners(String search){
		final String lowerSearch = search.toLowerCase();

		return Registries.dropTypes.getKeys().stream()
				.filter(name -> name.toLowerCase().startsWith(lowerSearch))
				.collect(Collectors.toList());
	}

	public List<String> completeTeams(@Nullable CommandSender from){
		return Arrays.stream(Team.VALUES)
				.map(team -> team.getDisplayName(from))
				.collect(Collectors.toList());
	}

	/**
	 * Teams are first filtered by their whole display name for this sender, and then each is cut
	 * to its word at index. For example, "Dark Blue" with index 1 yields "Blue". index must be
	 * below the word count of every matching name, or the split lookup throws.
	 */
	public List<String> completeTeams(@Nullable CommandSender from, String search, int index){
		final String lowerSearch = search.toLowerCase();
		
		return Arrays.stream(Team.VALUES)
				.map(team -> team.getDisplayName(from))
				.filter(team -> team.toLowerCase().startsWith(lowerSearch))
				.map(team -> team.split(" ")[index])
				.collect(Collectors.toList());
	}
	
	public List<String> completeBackups(){
		// Backup names in the order listBackups returns them.
		return Arrays.stream(Backup.listBackups())
				.map(mode -> mode.getName())
				.collect(Collectors.toList());
	}
	
	public List<String> completeBackups(String search){
		final String lowerSearch = search.toLowerCase();

		return Arrays.stream(Backup.listBackups())
				.filter(mode -> mode.getName().toLowerCase().startsWith(lowerSearch))
				.map(mode -> mode.getName())
				.collect(Collectors.toList());
	}
	
	/**
	 * For example, completeFrom("Re", "red", "blue") returns ["red"].
	 */
	public List<String> completeFrom(String search, String... values){
		final String lowerSearch = search.toLowerCase();
		
		return Arrays.stream(values)
				.filter(name -> name.toLowerCase().startsWith(lowerSearch))
				.collect(Collectors.toList());
	}
	
	public List<String> completeWorlds(){
		return completeWorlds("");
	}
	
	public List<String> completeWorlds(String search){
		final String lowerSearch = search.toLowerCase();
		
		// Worlds are filtered by name before they are mapped to it, so the list holds only
		// matching world names.
		return Bukkit.getWorlds().stream()
				.filter(world -> world.getName().toLowerCase().startsWith(lowerSearch))
				.map(World::getName)
				.collect(Collectors.toList());
	}
	
	public List<String> completeAddons(){
		return completeAddons("");
	}
	
	public List<String> completeAddons(String search){
		final String lowerSearch = search.toLowerCase();
		
		return Registries.addons.getValues().stream()
				.filter(addon -> addon.getName().toLowerCase().startsWith(lowerSearch))
				.map(BedwarsAddon::getName)
				.collect(Collectors.toList());
	}
	
	public List<String> completeLayouts(){
		return completeLayouts("");
	}
	
	/**
	 * Layouts are the names of the registered world templates.
	 */
	public List<String> completeLayouts(String search){
		final String lowerSearch = search.toLowerCase();
		
		return Registries.arenaLayouts.getValues().stream()
				.filter(template -> template.getName().toLowerCase().startsWith(lowerSearch))
				.map(template -> template.getName())
				.collect(Collectors.toList());
	}
	
	/**
	 * Both bounds are inclusive.
	 */
	public List<String> completeNumbers(int start, int end){
		return this.completeNumbers("", start, end);
	}
	
	/**
	 * The match is a plain prefix test on the decimal form. For example, search "1" with start 0
	 * and end 12 gives 1, 10, 11, 12.
	 */
	public List<String> completeNumbers(String search, int start, int end){
		final List<String> possible = new ArrayList<>(end - start);
		
		for(int i=start; i<=end; i++){
			if((i+"").startsWith(search))
				possible.add(i+"");
		}
		
		return possible;
	}
}
