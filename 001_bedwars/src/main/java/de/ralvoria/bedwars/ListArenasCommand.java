/*
 * Prints every registered arena layout with its version and author, or a single line saying there
 * are none. Its content amount is the number of registered layouts.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ListArenasCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		// check
		if(Registries.arenaLayouts.size() == 0){
			// In the empty case the list heading and the red "none" text are printed on one line,
			// with no colon.
			sender.sendMessage(ChatColor.GOLD + MessageBuilder.ofConfig(Message.ArenasGUI_List).done(sender) + ChatColor.RED + MessageBuilder.ofConfig(Message.None).done(sender));
			return;
		}
		
		// print all
		sender.sendMessage(ChatColor.GOLD + MessageBuilder.ofConfig(Message.ArenasGUI_List).done(sender) + ":");
		
		// Each layout line reads name | v<version> | <by text> <author>, so a layout at version 2
		// shows "v2".
		for(final ArenaLayout layout: Registries.arenaLayouts.getValues())
			sender.sendMessage(" " + ChatColor.YELLOW + ChatColor.BOLD + layout.getName() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "v" + layout.getVersion() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + MessageBuilder.ofConfig(Message.ArenasGUI_By).done(sender) + " " + layout.getAuthor());
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		return Collections.emptyList();
	}

	@Override
	public Integer getContentAmount(CommandSender sender){
		return Registries.arenaLayouts.size();
	}
}
