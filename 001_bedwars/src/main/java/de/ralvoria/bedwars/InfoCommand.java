/*
 * Prints plugin information to the sender: localized labels for credits and website, the running
 * version with its API version, and the newest version known to the disconnect handler. It then
 * sends a note that ends with a random joke. Jokes come from a bundled text resource that is read
 * again on every call and split into entries at blank lines.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class InfoCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args){
		sender.sendMessage("");
		// Each line pairs a localized label, resolved for this sender, with a fixed value after a
		// block-character bullet.
		sender.sendMessage(ChatColor.DARK_AQUA + "\u2593 " + ChatColor.AQUA + MessageBuilder.ofConfig(Message.Info_MadeBy).done(sender) + ": Alex Example");
		sender.sendMessage(ChatColor.DARK_AQUA + "\u2593 " + ChatColor.AQUA + MessageBuilder.ofConfig(Message.Info_SpecialThanks).done(sender) + ": Sam Example");
		sender.sendMessage(ChatColor.DARK_AQUA + "\u2593 " + ChatColor.AQUA + MessageBuilder.ofConfig(Message.Info_Website).done(sender) + ": https://project.example or https://developer.example");
		sender.sendMessage(ChatColor.DARK_AQUA + "\u2593 " + ChatColor.AQUA + MessageBuilder.ofConfig(Message.Info_Version).done(sender) + ": " + MBedwars.getVersion() + " (API v" + BedwarsAPI.getAPIVersion() + ")");
		// Shows whatever the disconnect handler currently reports as the newest version.
		sender.sendMessage(ChatColor.DARK_AQUA + "\u2593 " + ChatColor.AQUA + MessageBuilder.ofConfig(Message.Info_NewestVersion).done(sender) + ": " + ServiceRegistry.disconnectHandler.getNewestVersion());
		sender.sendMessage("");

		{
			// The whole note goes out as one message, and its embedded newlines split it into
			// several chat lines.
			final StringBuilder note = new StringBuilder(ChatColor.YELLOW + "" + ChatColor.BOLD + "NOTE: " + ChatColor.GRAY);

			note.append("First of all thanks for using this plugin.\n");
			note.append("It took me multiple thousands of hours, more than 6 years and over 220 massive updates to create and modify this plugin to its best.\n");
			note.append("Are you a happy user and would love to see more updates in the future? Feel free to leave a tip ☕ " + ChatColor.YELLOW + "tips.example/maintainer\n");
			note.append("\n");
			note.append(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + '"' + this.getRandomJoke() + '"' + ChatColor.DARK_GRAY + " - A random joke");

			sender.sendMessage(note.toString());
		}
	}
	
	/**
	 * A joke is stored only when a blank line ends it, and repeated blank lines add no empty
	 * entries. For example, the lines "A", "B", "" give the single joke "A B".
	 */
	public String getRandomJoke(){
		final List<String> jokes = new ArrayList<>();

		try(final BufferedReader reader = new BufferedReader(new InputStreamReader(MBedwars.instance.getResource("unfunny_jokes.txt")))){
			String joke = "";
			String line = null;

			// jokes are separated by empty lines, lines of one joke are joined with a space
			while((line = reader.readLine()) != null){
				if(line.isEmpty()){
					if(!joke.isEmpty()){
						jokes.add(joke);
						joke = "";
					}
				}else{
					if(!joke.isEmpty())
						joke += " ";

					joke += line;
				}
			}
		}catch(Exception ex){}

		// With no joke collected, a fixed fallback line is returned instead of picking from an
		// empty list.
		if(jokes.isEmpty())
			return "A IllegalStateException occurred: Failed to find a funny joke in the pile of garbage";
		else
			return ConfigUtil.randomListElement(jokes);
	}
	
	@Override
	public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}
}
