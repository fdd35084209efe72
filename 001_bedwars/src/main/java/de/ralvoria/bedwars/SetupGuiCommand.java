package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the setup GUI: its main page (or the page the player had open last), or with an arena
 * name the page of that arena.
 */
public class SetupGuiCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		final Player player = (Player) sender;

		// Without arguments the GUI manager picks the page: the main one or the last one open.
		if(args == null || args.length == 0){
			ServiceRegistry.guiManager.open(player);
			return;
		}

		// Multi-word arena names are joined back with spaces.
		final String arenaName = String.join(" ", args);
		final RemoteArena arena = ServiceRegistry.arenaManager.getArenaByName(arenaName);

		if(arena == null){
			Message.sendArenaNotFound(sender, arenaName);
			return;
		}

		// There is no isLocal check, so remote arenas get their setup page too.
		ServiceRegistry.guiManager.showGUI(new ArenaSetupGUI2(player, arena));
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		if(args.length == 0)
			return completeArenas(true);
		else if(args.length == 1)
			return completeArenas(true, args[0]);

		return Collections.emptyList();
	}
}
