package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.command.CommandHandler;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A command that holds further commands (e.g. "arena" of "/bw arena setenabled"). Children are
 * keyed by their lowercase name and kept in the order they were added. Nested groups are
 * CommandGroups as well, so that the register methods of BedwarsCommand can fill them in.
 */
public class CommandGroup extends SubCommandImpl implements CommandsCollection {

	private final Map<String, SubCommand> commands = new LinkedHashMap<>();
	private CommandHandler helpCommand = null;

	public CommandGroup(String name, @Nullable CommandsCollection parent){
		super(name, parent);

		this.setHandler(new GroupHandler());

		// "/bw arena help 2" lists the commands of "/bw arena"
		this.addCommand("help", false, "[page]", new HelpCommand()).setVisible(false);
	}

	// ---------------------------------
	// Collection methods

	@Override
	public Collection<SubCommand> getCommands(){
		return Collections.unmodifiableCollection(this.commands.values());
	}

	@Override
	@Nullable
	public SubCommand addCommand(String name){
		if(this.getCommand(name, false) != null)
			return null;

		final String nameLowercase = name.toLowerCase(Locale.ROOT);
		final SubCommand cmd = new SubCommandImpl(nameLowercase, this);

		this.commands.put(nameLowercase, cmd);
		return cmd;
	}

	@Override
	@Nullable
	public CommandsCollection addCommandsCollection(String name){
		if(this.getCommand(name, false) != null)
			return null;

		final String nameLowercase = name.toLowerCase(Locale.ROOT);
		final CommandGroup group = new CommandGroup(nameLowercase, this);

		this.commands.put(nameLowercase, group);
		return group;
	}

	@Override
	public boolean removeCommand(SubCommand command){
		return this.commands.remove(command.getName().toLowerCase(Locale.ROOT), command);
	}

	@Override
	@Nullable
	public SubCommand getCommand(String name, boolean searchAliases){
		final String nameLowercase = name.toLowerCase(Locale.ROOT);
		final SubCommand cmd = this.commands.get(nameLowercase);

		// direct names win over aliases
		if(cmd != null || !searchAliases)
			return cmd;

		for(SubCommand sub:this.commands.values()){
			for(String alias:sub.getAliases()){
				if(alias.toLowerCase(Locale.ROOT).equals(nameLowercase))
					return sub;
			}
		}

		return null;
	}

	@Override
	public CommandHandler getHelpCommand(){
		if(this.helpCommand == null || !this.helpCommand.getPlugin().isEnabled()){
			this.setHelpCommand(new GroupHelpHandler());
		}

		return this.helpCommand;
	}

	@Override
	public void setHelpCommand(CommandHandler handler){
		Validate.notNull(handler, "handler");

		try{
			handler.onRegister(this);
		}catch(Throwable e){
			e.printStackTrace();
		}

		this.helpCommand = handler;
	}

	@Override
	public String getUsage(){
		return "";
	}

	// ---------------------------------
	// Registration

	/**
	 * Adds a leaf command that everyone may use.
	 */
	public SubCommand addCommand(String name, boolean onlyForPlayers, String usage, CommandHandler handler, String... aliases){
		return this.addCommand(name, null, onlyForPlayers, usage, handler, aliases);
	}

	/**
	 * Adds a leaf command.
	 *
	 * @throws IllegalStateException when the name is already taken
	 */
	public SubCommand addCommand(String name, @Nullable Permissions permission, boolean onlyForPlayers, String usage, CommandHandler handler, String... aliases){
		final SubCommand cmd = this.addCommand(name);

		if(cmd == null)
			throw new IllegalStateException("Command \"" + name + "\" is already taken");

		cmd.setPermission(permission != null ? permission.get() : null);
		cmd.setOnlyForPlayers(onlyForPlayers);
		cmd.setAliases(aliases);
		cmd.setUsage(usage);
		cmd.setHandler(handler);
		return cmd;
	}

	/**
	 * Adds a nested group that everyone may use.
	 */
	public CommandGroup addCommand(String name, boolean onlyForPlayers, String... aliases){
		return this.addCommand(name, null, onlyForPlayers, aliases);
	}

	/**
	 * Adds a nested group.
	 *
	 * @throws IllegalStateException when the name is already taken
	 */
	public CommandGroup addCommand(String name, @Nullable Permissions permission, boolean onlyForPlayers, String... aliases){
		final CommandsCollection group = this.addCommandsCollection(name);

		if(group == null)
			throw new IllegalStateException("Command group \"" + name + "\" is already taken");

		group.setPermission(permission != null ? permission.get() : null);
		group.setOnlyForPlayers(onlyForPlayers);
		group.setAliases(aliases);
		return (CommandGroup) group;
	}

	/**
	 * Whether the sender may use the command: it needs the command's permission and the ones of
	 * every group above it.
	 */
	public static boolean mayUse(CommandSender sender, SubCommand command){
		for(SubCommand current = command; current != null; current = current.getParent()){
			if(current.getPermission() != null && !sender.hasPermission(current.getPermission()))
				return false;
		}

		return true;
	}


	/**
	 * Runs the child named by the first argument with the remaining ones, or shows the help
	 * when no (known) child is named.
	 */
	private class GroupHandler implements CommandHandler {

		@Override
		public Plugin getPlugin(){
			return MBedwars.instance;
		}

		@Override
		public void onRegister(SubCommand command){ }

		@Override
		public void onFire(CommandSender sender, String fullUsage, String[] args){
			final SubCommand command = args.length >= 1 ? getCommand(args[0], true) : null;

			if(command == null){
				getHelpCommand().onFire(sender, fullUsage, new String[0]);
				return;
			}

			if(!mayUse(sender, command)){
				MessageBuilder.ofConfig(Message.No_Permissions).send(sender);
				return;
			}

			if(command.isOnlyForPlayers() && !(sender instanceof Player)){
				MessageBuilder.ofConfig(Message.OnlyAs_Player).send(sender);
				return;
			}

			final String usage = command.getUsage(CommandSenderWrapper.wrap(sender));
			final String commandUsage = fullUsage + " " + command.getName();

			// leaf commands get their whole usage (e.g. "/bw arena setlobby <arena>"), groups
			// only the path to them
			command.getHandler().onFire(
					sender,
					command instanceof CommandsCollection || usage.isEmpty() ? commandUsage : commandUsage + " " + usage,
					Arrays.copyOfRange(args, 1, args.length));
		}

		@Override
		public List<String> onAutocomplete(CommandSender sender, String[] args){
			if(args.length <= 1){
				final String search = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
				final List<String> names = new ArrayList<>();

				for(SubCommand command:getCommands()){
					if(command.isVisible() && mayUse(sender, command) && command.getName().startsWith(search))
						names.add(command.getName());
				}

				return names;
			}

			final SubCommand command = getCommand(args[0], true);

			if(command == null || !mayUse(sender, command))
				return Collections.emptyList();

			final List<String> list = command.getHandler().onAutocomplete(sender, Arrays.copyOfRange(args, 1, args.length));

			return list != null ? list : Collections.emptyList();
		}
	}


	/**
	 * Lists the commands of this group that the sender may use, a page at a time (the first
	 * argument is the page, starting at 1). Commands with a content amount show it in brackets.
	 */
	private class GroupHelpHandler implements CommandHandler {

		private static final int COMMANDS_PER_PAGE = 8;

		@Override
		public Plugin getPlugin(){
			return MBedwars.instance;
		}

		@Override
		public void onRegister(SubCommand command){ }

		@Override
		public void onFire(CommandSender sender, String fullUsage, String[] args){
			final List<SubCommand> commands = new ArrayList<>();

			for(SubCommand command:getCommands()){
				if(command.isVisible() && mayUse(sender, command))
					commands.add(command);
			}

			final int pages = Math.max(1, (commands.size() + COMMANDS_PER_PAGE - 1) / COMMANDS_PER_PAGE);
			int page = 1;

			if(args != null && args.length >= 1){
				try{
					page = Integer.parseInt(args[0]);
				}catch(NumberFormatException e){ }
			}

			page = Math.max(1, Math.min(pages, page));

			final String label = fullUsage.substring(fullUsage.startsWith("/") ? 1 : 0).split(" ")[0];
			final String base = getFullName(label);

			sender.sendMessage(ChatColor.GOLD + "---- " + ChatColor.YELLOW + base + ChatColor.GOLD + " (" + page + "/" + pages + ") ----");

			for(int i = (page - 1) * COMMANDS_PER_PAGE; i < Math.min(commands.size(), page * COMMANDS_PER_PAGE); i++){
				final SubCommand command = commands.get(i);
				final String usage = command.getUsage(CommandSenderWrapper.wrap(sender));
				Integer amount = null;

				if(command.hasContentAmount() && command.getHandler() instanceof SubCommand2)
					amount = ((SubCommand2) command.getHandler()).getContentAmount(sender);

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
}
