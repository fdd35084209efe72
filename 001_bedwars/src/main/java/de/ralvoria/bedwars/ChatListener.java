/*
 * onPlayerChat sorts each message by who sent it. A player in an arena goes to handlePlayingChat,
 * a spectator goes to handleSpectatorChat, and anyone else is handled in place. The handlers
 * narrow the event's recipient set and may replace its format. buildFormat builds that format from
 * a template, and resolve() supplies each placeholder value. Every inserted text has its '%'
 * doubled, so the event's later formatting with name and message can't break on it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * The chat of arenas. During a match, players write to their team only, unless they start the
 * message with teamchat-public-prefix (or are alone in their team). Messages get the configured
 * formats (customchatmessage-*), spectators write among themselves, and with chat-others-unvisible
 * / chat-playing-private the players of arenas and the others don't see each other's messages.
 * The priority of this listener is set from chat-event-listener-priority when the configs load.
 */
public class ChatListener implements Listener {

	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent event){
		final Player player = event.getPlayer();
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		// Being a player of an arena is checked before being a spectator, so a player is never
		// treated as a spectator here.
		if(arena != null){
			handlePlayingChat(event, player, arena);
			return;
		}

		final PlayerSession spectator = SpectatorManager.getSpectator(player);

		if(spectator != null){
			handleSpectatorChat(event, player, (Arena2) spectator.getArena().getNative());
			return;
		}

		// someone who doesn't play
		if(Config2.chat_others_unvisible)
			event.getRecipients().removeAll(ServiceRegistry.arenaManager.getPlayersInArenas());

		// With customchatmessage_onlyfor_players set, people outside arenas keep the server's own
		// format.
		if(Config2.customchatmessage_enabled && !Config2.customchatmessage_onlyfor_players)
			event.setFormat(buildFormat(event, Config2.customchatmessage_message, player, null, ""));
	}

	private static void handlePlayingChat(AsyncPlayerChatEvent event, Player player, Arena2 arena){
		// Writing "gg" in any case in the end lobby earns the achievement, and the message is
		// still sent as usual.
		if(arena.getStatus() == ArenaStatus.END_LOBBY && event.getMessage().equalsIgnoreCase("gg"))
			PlayerAchievements.acquireForPlayer(player, achievements -> achievements.earn(DefaultPlayerAchievement.WRITE_GG_ENDLOBBY));

		final Team team = arena.getPlayerTeam(player);
		// Team chat applies only in a running match to a player with a team of at least two. A
		// player alone in his team always writes publicly.
		final boolean teamChatActive = Config2.teamchat_enabled
				&& arena.getStatus() == ArenaStatus.RUNNING
				&& team != null
				&& arena.getPlayersInTeam(team).size() >= 2;
		boolean isPublic = true;

		if(teamChatActive){
			final String prefix = Config2.teamchat_public_prefix;
			final String message = event.getMessage();

			// The prefix counts only when it isn't empty and something follows it. For example,
			// with prefix "@", the message "@ hi" becomes the public message "hi", while a bare
			// "@" stays in the team chat.
			if(!prefix.isEmpty() && message.startsWith(prefix) && message.length() > prefix.length())
				event.setMessage(message.substring(prefix.length()).trim());
			else
				isPublic = false;
		}

		final Set<Player> recipients = event.getRecipients();

		if(!isPublic){
			// A copy of the team's players is taken as a HashSet before the recipient set is
			// narrowed to them.
			recipients.retainAll(new HashSet<>(arena.getPlayersInTeam(team)));
		}else if(Config2.chat_playing_private){
			// With chat_playing_private, a public message reaches only this arena's players and
			// spectators.
			final Set<Player> allowed = new HashSet<>(arena.getPlayers());

			allowed.addAll(arena.getSpectators());
			recipients.retainAll(allowed);
		}

		// The public-prefix text is added only to a message that left the team chat through the
		// prefix.
		final String publicPrefix = teamChatActive && isPublic ? Config2.teamchat_public_prefix_msg : "";

		if(Config2.customchatmessage_enabled){
			String template = Config2.customchatmessage_message;

			// The value "EQUALLY" means the lobby uses the same template as the match.
			if(arena.getStatus() == ArenaStatus.LOBBY && !"EQUALLY".equals(Config2.customchatmessage_message_lobby))
				template = Config2.customchatmessage_message_lobby;

			event.setFormat(buildFormat(event, template, player, team, publicPrefix));
		}else if(!publicPrefix.isEmpty())
			event.setFormat(escape(publicPrefix) + event.getFormat());
	}

	private static void handleSpectatorChat(AsyncPlayerChatEvent event, Player player, Arena2 arena){
		if(Config2.customchatmessage_spectator_enabled)
			event.setFormat(buildFormat(event, Config2.customchatmessage_spectator_message, player, null, ""));

		// only the other spectators of the arena see it
		if(!Config2.customchatmessage_spectator_public)
			event.getRecipients().retainAll(new HashSet<>(arena.getSpectators()));
	}

	/**
	 * Turns a configured message into a chat format: the placeholders are filled in, name and
	 * message are kept as the format's arguments (%1$s, %2$s).
	 */
	private static String buildFormat(AsyncPlayerChatEvent event, String template, Player player, @Nullable Team team, String publicPrefix){
		// The message is rendered with the format it has before it is replaced, to fill the {chat}
		// placeholder.
		final String chat = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
		// Team name and initials share the same "none" text when the player has no team.
		final String teamName = team != null ? team.getDisplayName(player) : Config2.customchatmessage_message_placeholder_team_none;
		final String teamColor = team != null ? team.getBungeeChatColor().toString() : Config2.customchatmessage_message_placeholder_teamcolor_none;
		final String teamInitials = team != null ? team.getInitials() : Config2.customchatmessage_message_placeholder_team_none;
		final GroupManagerHook groupManager = ServiceRegistry.hookManager.getHook(GroupManagerHook.class);
		final String group = groupManager != null ? groupManager.getGroup(player) : null;
		final String colored = ChatColor.translateAlternateColorCodes('&', template);
		final StringBuilder format = new StringBuilder();

		// placeholders are replaced in one pass, so that values can't form new placeholders
		for(int i = 0; i < colored.length(); ){
			// A '{' is matched with the next '}'. Since indexOf starts at the brace itself, end >
			// 0 simply means a '}' was found.
			final int end = colored.charAt(i) == '{' ? colored.indexOf('}', i) : -1;

			if(end > 0){
				final String value = resolve(colored.substring(i + 1, end), chat, teamName, teamColor, teamInitials, publicPrefix, group);

				// An unknown placeholder, or one with no value, is not replaced. Its '{' is then
				// copied as a plain character and the rest follows one by one, so "{x}" stays
				// "{x}".
				if(value != null){
					format.append(value);
					i = end + 1;
					continue;
				}
			}

			// A literal '%' is doubled, so that String.format prints it as written.
			format.append(colored.charAt(i) == '%' ? "%%" : String.valueOf(colored.charAt(i)));
			i++;
		}

		return format.toString();
	}

	@Nullable
	private static String resolve(String placeholder, String chat, String teamName, String teamColor, String teamInitials, String publicPrefix, @Nullable String group){
		switch(placeholder){
			case "name":
				// Name and message stay as format arguments, so the event fills in the player's
				// display name and the message itself.
				return "%1$s";
			case "message":
				return "%2$s";
			case "chat":
				return escape(chat);
			case "team":
				return escape(teamName);
			case "teamcolor":
				return escape(teamColor);
			case "team-initials":
				return escape(teamInitials);
			case "public-prefix":
				return escape(publicPrefix);
			case "essentialsgroupmanager":
				// Without a group hook, null leaves {essentialsgroupmanager} as plain text.
				return group != null ? escape(group) : null;
			default:
				return null;
		}
	}

	private static String escape(String text){
		// A doubled '%' is printed by String.format as one '%'.
		return text.replace("%", "%%");
	}
}
