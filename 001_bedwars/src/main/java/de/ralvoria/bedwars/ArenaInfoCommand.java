/*
 * Sub-command that prints a block of details about one arena to the sender. The name is built from
 * all arguments and looked up through ServiceRegistry.arenaManager, which returns a RemoteArena.
 * The arena may therefore sit on another server, and the "Server" line then shows its bungee
 * channel name. Each detail line goes through sendEntry so they share one format. The configured
 * "none" text fills in for empty teams, authors and issues.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Prints what is known about an arena: its names, state, regeneration type, player counts,
 * teams, authors and the issues that keep it from being played.
 */
public class ArenaInfoCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// With no argument, only the usage message is sent, with the label filled into its
		// placeholder.
		if(args == null || args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
					.setPlaceholder("usage", label)
					.send(sender);
			return;
		}

		// Arguments are joined with single spaces, so a name containing spaces works: the two
		// arguments "my" and "arena" become "my arena".
		final String arenaName = String.join(" ", args);
		final RemoteArena arena = ServiceRegistry.arenaManager.getArenaByName(arenaName);

		if(arena == null){
			Message.sendArenaNotFound(sender, arenaName);
			return;
		}

		final List<String> teams = new ArrayList<>();

		for(Team team:arena.getEnabledTeams())
			teams.add(team.getDisplayName(sender));

		// Resolved once for this sender, then reused for empty teams, empty authors and an empty
		// issue set.
		final String none = MessageBuilder.ofConfig(Message.None).done(sender);

		sender.sendMessage(ChatColor.GOLD + "---- " + ChatColor.YELLOW + arena.getName() + ChatColor.GOLD + " ----");
		sendEntry(sender, "Name", arena.getRealName());
		sendEntry(sender, "Display name", arena.getDisplayName());
		sendEntry(sender, "Status", arena.getStatus().name());
		sendEntry(sender, "Regeneration type", arena.getRegenerationType().name());
		sendEntry(sender, "Server", arena.isLocal() ? "local" : arena.getRemoteServer().getBungeeChannelName());
		sendEntry(sender, "Players", arena.getPlayersCount() + "/" + arena.getMaxPlayers()
				+ " (min. " + arena.getMinPlayers() + ", " + arena.getPlayersPerTeam() + " per team)");
		sendEntry(sender, "Spectators", "" + arena.getSpectatorsCount());
		sendEntry(sender, "Teams", teams.isEmpty() ? none : String.join(ChatColor.GRAY + ", ", teams));
		// The key text comes from the config. Emptiness is tested on the raw author array, while
		// the shown value is getDisplayedAuthors.
		sendEntry(sender, MessageBuilder.ofConfig(Message.Authors).done(sender), arena.getAuthors().length == 0 ? none : arena.getDisplayedAuthors(sender));

		final Set<ArenaIssuesCheckEvent.Issue> issues = arena.getIssues(sender);

		if(issues.isEmpty())
			sendEntry(sender, "Issues", none);
		else{
			// The count comes first, then one red line per issue, with its detail in gray
			// parentheses only when the detail is not null.
			sendEntry(sender, "Issues", "" + issues.size());

			for(ArenaIssuesCheckEvent.Issue issue:issues){
				sender.sendMessage("  " + ChatColor.RED + "- " + issue.getMessage()
						+ (issue.getDetail() != null ? ChatColor.GRAY + " (" + issue.getDetail() + ")" : ""));
			}
		}
	}

	/**
	 * Formats each line as " key: value", with a yellow key, a dark gray colon and a gray value.
	 */
	private static void sendEntry(CommandSender sender, String key, String value){
		sender.sendMessage(" " + ChatColor.YELLOW + key + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + value);
	}

	@Nullable
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		// Only the first word gets completions, even though onFire joins every argument into the
		// name.
		if(args.length == 0)
			return completeArenas(true);
		else if(args.length == 1)
			return completeArenas(true, args[0]);

		return Collections.emptyList();
	}
}
