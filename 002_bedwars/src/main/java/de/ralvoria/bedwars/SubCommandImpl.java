/*
 * Stores one command node's settings. Name and parent are fixed at construction, while aliases,
 * permission, usage text, handler and the player-only, visibility and content-amount flags can be
 * changed. A handler is null-checked and notified through onRegister when set, and it is swapped
 * for a silent handler when missing or when its plugin is disabled. The handler may also override
 * the usage text per sender.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.CommandHandler;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Validate;

/**
 * Single command node. The name is stored as given; CommandGroup passes it lowercased.
 */
public class SubCommandImpl implements SubCommand {
	
	private final String name;
	private final CommandsCollection parent;
	/**
	 * Empty by default, so callers can loop over aliases without a null check.
	 */
	private String[] aliases = new String[0];
	/**
	 * A null permission means none is required; usage starts as an empty string.
	 */
	private String permission = null, usage = "";
	private CommandHandler handler;
	private boolean onlyForPlayers = false;
	private boolean visible = true;
	private boolean contentAmount = false;

	public SubCommandImpl(final String name, final @Nullable CommandsCollection parent){
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName(){
		return this.name;
	}

	@Override
	@Nullable
	public CommandsCollection getParent(){
		return this.parent;
	}

	@Override
	public void setAliases(final String... aliases){
		// Checks the array and each element, so a null alias is rejected; the array reference
		// itself is then stored.
		Validate.notNullDeep(aliases, "aliases");

		this.aliases = aliases;
	}

	@Override
	public String getUsage(final CommandSenderWrapper sender){
		// A null sender gets the stored usage. Otherwise the handler may supply text for that
		// sender, and a null answer falls back to the stored usage.
		if(sender == null)
			return this.usage;

		// Goes through getHandler, so a missing or disabled handler answers through the silent
		// handler.
		final String newUsage = getHandler().getOverridingUsage(sender);
		return newUsage != null ? newUsage : this.usage;
	}

	@Override
	public void setUsage(final String usage){
		Validate.notNull(usage, "usage");

		this.usage = usage;
	}

	@Override
	public CommandHandler getHandler(){
		// The swap is lasting: once the field holds CommandHandler.Silent.INSTANCE, re-enabling
		// the plugin does not bring the old handler back.
		if(this.handler == null || !this.handler.getPlugin().isEnabled())
			this.handler = CommandHandler.Silent.INSTANCE;

		return this.handler;
	}

	@Override
	public void setHandler(final CommandHandler handler){
		Validate.notNull(handler, "handler");

		// onRegister runs before the handler is stored, and its failures are printed without
		// stopping the assignment.
		try{
			handler.onRegister(this);
		}catch(Throwable e){
			e.printStackTrace();
		}

		this.handler = handler;
	}

	@Override
	public boolean hasContentAmount(){
		return this.contentAmount;
	}

	@Override
	public String[] getAliases(){
		return this.aliases;
	}

	@Override
	public String getPermission(){
		return this.permission;
	}

	@Override
	public void setPermission(final String permission){
		this.permission = permission;
	}

	@Override
	public boolean isOnlyForPlayers(){
		return this.onlyForPlayers;
	}

	@Override
	public boolean isVisible(){
		return this.visible;
	}

	/**
	 * Returns the same flag as hasContentAmount.
	 */
	public boolean isContentAmountEnabled(){
		return this.contentAmount;
	}

	@Override
	public void setOnlyForPlayers(final boolean value){
		this.onlyForPlayers = value;
	}

	@Override
	public void setVisible(final boolean value){
		this.visible = value;
	}

	@Override
	public void setHasContentAmount(final boolean value){
		this.contentAmount = value;
	}
}
