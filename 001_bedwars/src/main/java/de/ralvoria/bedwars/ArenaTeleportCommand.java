package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Teleports the sending player into an arena (an arena on another server first moves the player
 * there).
 */
public class ArenaTeleportCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		final Player player = (Player) sender;

		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		final String arenaName = String.join(" ", args);
		final RemoteArena remoteArena = ServiceRegistry.worldLoader.getArenaByName2(arenaName);

		if(remoteArena == null){
			Message.sendArenaNotFound(sender, arenaName);
			return;
		}

		if(remoteArena.isLocal()){
			final Arena arena = remoteArena.getLocal();

			// without a world there is nowhere to go: tell how to fix it
			if(arena.getRegenerationType() != RegenerationType.VOTING && arena.getGameWorld() == null){
				final String fixSubcommand = arena.getRegenerationType() == RegenerationType.REGION ? "setcorners" : "setworld";

				MessageBuilder.ofConfig(Message.Problem_Arena_World)
						.setPlaceholder("arena", arena.getName())
						.send(sender);
				sender.sendMessage(MessageBuilder.ofConfig(Message.FixProblemWith).done(sender) + " /bw arena " + fixSubcommand + " " + arena.getName());
				return;
			}

			arena.teleportHere(player, false);
		}else{
			MessageBuilder.ofConfig(Message.Connecting_Server).send(sender);
			remoteArena.teleportHere(RemoteAPI.get().getOnlinePlayer(player), false, null);
		}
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
