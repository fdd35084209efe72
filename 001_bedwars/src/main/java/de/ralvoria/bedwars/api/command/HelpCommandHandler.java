/*
 * Builds a paged help listing from the commands of its registered collection. Hidden commands and
 * those the sender lacks permission for are left out, and the page number is clamped to the range
 * that exists. Each line shows the collection's full name, the command, its per-sender usage and,
 * when the command has one, its content amount. onRegister must run before onFire, because the
 * collection is set there.
 */
package de.ralvoria.bedwars.api.command;

import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Lists the commands of a {@link CommandsCollection} that the sender may use, a page at a time.
 * The first argument is the page, starting at 1.
 */
public abstract class HelpCommandHandler implements CommandHandler {
	
	/**
	 * Number of command lines on one help page.
	 */
	private static final int COMMANDS_PER_PAGE = 8;
	
	/**
	 * Set by onRegister; null before that.
	 */
	private CommandsCollection collection;
	
	@Override
	public void onRegister(SubCommand command){
		if(!(command instanceof CommandsCollection))
			throw new IllegalArgumentException("Only usable for commands collections");
		
		this.collection = (CommandsCollection) command;
	}
	
	@Override
	public void onFire(CommandSender sender, String fullUsage, String[] args){
		final List<SubCommand> commands = new ArrayList<>();
		
		for(SubCommand command:this.collection.getCommands()){
			if(command.isVisible() && CollectionCommandHandler.mayUse(sender, command))
				commands.add(command);
		}
		
		// Rounds up: 17 commands give (17 + 7) / 8 = 3 pages. With no commands there is still one
		// page.
		final int pages = Math.max(1, (commands.size() + COMMANDS_PER_PAGE - 1) / COMMANDS_PER_PAGE);
		int page = 1;
		
		if(args.length >= 1){
			try{
				// A non-numeric argument leaves the page at 1.
				page = Integer.parseInt(args[0]);
			}catch(NumberFormatException e){ }
		}
		
		// "0" becomes page 1, and "99" with 3 pages becomes page 3.
		page = Math.max(1, Math.min(pages, page));
		
		// "/bw help 2" and "/bw" both list the commands of "/bw"
		final String label = fullUsage.substring(fullUsage.startsWith("/") ? 1 : 0).split(" ")[0];
		// The root label rebuilds the collection's full name through its parents, e.g. "/bw
		// arena".
		final String base = this.collection.getFullName(label);
		
		sender.sendMessage(ChatColor.GOLD + "---- " + ChatColor.YELLOW + base + ChatColor.GOLD + " (" + page + "/" + pages + ") ----");
		
		// Page 2 shows indexes 8 to 15, cut off at the list's size.
		for(int i=(page-1)*COMMANDS_PER_PAGE; i<Math.min(commands.size(), page*COMMANDS_PER_PAGE); i++){
			final SubCommand command = commands.get(i);
			final String usage = command.getUsage(CommandSenderWrapper.wrap(sender));
			// The handler is asked for an amount only when the command is flagged for one. A null
			// amount adds no suffix.
			final Integer amount = command.hasContentAmount() ? command.getHandler().getContentAmount(sender) : null;
			
			sender.sendMessage(ChatColor.GRAY + base + " " + ChatColor.AQUA + command.getName()
					+ (usage.isEmpty() ? "" : " " + ChatColor.DARK_AQUA + usage)
					+ (amount != null ? ChatColor.GRAY + " (" + amount + ")" : ""));
		}
	}
	
	@Override
	public List<String> onAutocomplete(CommandSender sender, String[] args){
		return Collections.emptyList();
	}
}
