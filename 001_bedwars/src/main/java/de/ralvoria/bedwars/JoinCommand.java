/*
 * Force-starts the lobby of the arena the sender is in. It sends a message and stops when the
 * sender is in no arena, when the arena is already running, or when it is in any other state than
 * lobby. The sender is cast to Player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class JoinCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer((Player) sender);
		
		if(arena == null){
			MessageBuilder.ofConfig(Message.Not_Ingame).send(sender);
			return;
		}
		
		// Checking RUNNING first gives a running arena its own message rather than the generic
		// stopped one.
		if(arena.getStatus() == ArenaStatus.RUNNING){
			MessageBuilder.ofConfig(Message.JoinMessage_running).setPlaceholder("arena", arena.getName()).send(sender);
			return;
		}
		
		if(arena.getStatus() != ArenaStatus.LOBBY){
			MessageBuilder.ofConfig(Message.JoinMessage_stopped).setPlaceholder("arena", arena.getName()).send(sender);
			return;
		}
		
		arena.forceStart((Player) sender);
	}
	
	@Override
	public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}
}
