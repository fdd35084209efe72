/*
 * Screens, at low priority, the commands of players who are in an arena or spectating one. A hub
 * command is cancelled and becomes leaving the arena or the spectator view. Other commands pass
 * for bypass holders and for this plug-in's own commands. Otherwise the blocked-commands list and
 * mode decide whether they pass or are cancelled with a no-permission message.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ConfigTypes.BlockedCommandsMode;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Commands of players who play or spectate: the hub commands (e.g. /hub, /leave) make them leave
 * the arena, and the blocked commands (e.g. /tpa) are refused as blocked-commands-mode says. Admins
 * with mbedwars.bypassblockedcommands may use every command.
 */
public class PlayerCommandListener implements Listener {

	public static final String PERMISSION_BYPASS = "mbedwars.bypassblockedcommands";

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onPlayerCommand(PlayerCommandPreprocessEvent event){
		final Player player = event.getPlayer();
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
		// Spectating is checked only when the player is in no arena, so at most one of the two
		// applies.
		final boolean spectating = arena == null && SpectatorManager.isSpectating(player);

		if(arena == null && !spectating)
			return;

		final String command = getCommand(event.getMessage());

		// leave
		if(containsCommand(Config2.hubcommands, command)){
			event.setCancelled(true);

			if(arena != null)
				arena.getPlayerController().kickPlayer(player, KickReason.LEAVE);
			else
				SpectatorManager.kick(player, KickSpectatorReason.LEAVE);

			return;
		}

		// This runs after the hub check, so bypass holders still leave through hub commands.
		if(player.hasPermission(PERMISSION_BYPASS) || isOwnCommand(command))
			return;

		final boolean listed = containsCommand(Config2.blocked_commands, command);
		// Example: with BLACKLIST and the list [tpa], /tpa is blocked. With WHITELIST and the same
		// list, /tpa passes and /spawn is blocked.
		final boolean blocked = (Config2.blocked_commands_mode == BlockedCommandsMode.BLACKLIST && listed)
				|| (Config2.blocked_commands_mode == BlockedCommandsMode.WHITELIST && !listed);

		if(blocked){
			event.setCancelled(true);
			MessageBuilder.ofConfig(Message.No_Permissions).send(player);
		}
	}

	/**
	 * "/TpA player123" gives "/tpa"; "/essentials:tpa" gives "/tpa" as well.
	 */
	static String getCommand(String message){
		// An empty message gives "/".
		String command = message.trim().split(" ")[0].toLowerCase(Locale.ROOT);

		if(command.startsWith("/"))
			command = command.substring(1);

		final int namespaceEnd = command.indexOf(':');

		if(namespaceEnd >= 0)
			command = command.substring(namespaceEnd + 1);

		return "/" + command;
	}

	static boolean containsCommand(Iterable<String> list, String command){
		for(String entry:list){
			final String normalized = entry.trim().toLowerCase(Locale.ROOT);

			// Entries match with or without a leading slash, in any case.
			if(normalized.equals(command) || ("/" + normalized).equals(command))
				return true;
		}

		return false;
	}

	private static boolean isOwnCommand(String command){
		for(String name:MBedwars.instance.getDescription().getCommands().keySet()){
			if(command.equals("/" + name.toLowerCase(Locale.ROOT)))
				return true;
		}

		// These three match even when the plug-in description does not declare them.
		return command.equals("/mbedwars") || command.equals("/bw") || command.equals("/bedwars");
	}
}
