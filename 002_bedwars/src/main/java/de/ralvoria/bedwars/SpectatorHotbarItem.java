/*
 * Holds one configurable spectator hotbar item: a fixed id and hotbar slot, a replaceable item
 * stack and config name, a list of commands and an optional handler. The handler and its id are
 * set together. setHandler refuses a handler whose id is already registered to a different object.
 * setHandlerId stores the id and looks up whatever handler is registered under it, leaving the
 * handler null if none is.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandler;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class SpectatorHotbarItem implements SpectatorItem {

	private final String id;
	private final int slot;
	private final List<String> commands;
	private ItemStack item;
	private String handlerId;
	private SpectatorItemHandler handler;
	private String configName;

	public SpectatorHotbarItem(final String id, final int slot, final ItemStack item, final String configName) {
		Validate.notNull(id, "id");
		Validate.notNull(item, "item");
		Validate.notNull(configName, "configName");
		// Slots 0 to 8 are the nine hotbar positions, so for example slot 9 fails here with an
		// exception.
		Validate.isTrue(slot >= 0 && slot <= 8, "slot out of bounds (must be between 0 and 8)");

		this.id = id;
		this.slot = slot;
		// Commands start empty; addCommand appends without checking duplicates, and removeCommand
		// drops only the first equal entry.
		this.commands = new ArrayList<>(0);
		this.item = item;
		this.configName = configName;
	}
	
	public SpectatorHotbarItem(final String id, final int slot, final ItemStack item, final String configName, @Nullable final SpectatorItemHandlerType handlerType) {
		this(id, slot, item, configName);

		// A null handler type leaves both handler fields null; otherwise the type's id goes
		// through setHandlerId, so the handler is resolved from the registry.
		final String handlerId = handlerType != null ? handlerType.getId() : null;
		
		if (handlerId != null)
			setHandlerId(handlerId);
		
		else {
			this.handlerId = null;
			this.handler = null;
		}
	}

	@Override
	public String getName(final CommandSender sender) {
		// The name is rebuilt from the config name for the given sender on every call rather than
		// cached.
		return MessageBuilder.ofString(configName).done(sender);
	}

	@Override
	public void setConfigName(String configName) {
		Validate.notNull(configName, "name");

		this.configName = configName;
	}

	@Override
	public void setItem(final ItemStack item) {
		Validate.notNull(item, "is");

		this.item = item;
	}

	@Override
	public void setHandler(@Nullable SpectatorItemHandler handler) {
		if (handler == null) {
			this.handler = null;
			this.handlerId = null;
			return;
		}
		
		// check if any other handler with the same id is registered!
		final Optional<Hooks.LayoutHolder<SpectatorItemHandler>> registeredHandler = Hooks.spectatorItemHandlers.getById(handler.getId());
		
		// If a different object is registered under this id, the call returns silently and the
		// previous handler and id stay in place; a handler not registered at all is accepted.
		if (registeredHandler.isPresent() && !registeredHandler.get().get().equals(handler))
			return;
		
		this.handler = handler;
		this.handlerId = handler.getId();
	}

	@Override
	public void setHandlerId(@Nullable String id) {
		if (id == null) {
			this.handler = null;
			this.handlerId = null;
			return;
		}
		
		final Optional<Hooks.LayoutHolder<SpectatorItemHandler>> registeredHandler = Hooks.spectatorItemHandlers.getById(id);
		
		this.handlerId = id;
		// An unknown id is still stored with a null handler, so getHandlerId can be non-null while
		// getHandler returns null.
		this.handler = registeredHandler.isPresent() ? registeredHandler.get().get() : null;
	}

	@Override
	public List<String> getCommands() {
		// Callers get a read-only view; changes must go through addCommand and removeCommand.
		return Collections.unmodifiableList(commands);
	}

	@Override
	public void addCommand(String command) {
		commands.add(command);
	}

	@Override
	public boolean removeCommand(String command) {
		return commands.remove(command);
	}

	public String getId() {
		return id;
	}

	@Override
	public int getSlot() {
		return slot;
	}

	@Override
	public ItemStack getItem() {
		return this.item;
	}

	@Override
	public String getHandlerId() {
		return handlerId;
	}

	@Override
	public SpectatorItemHandler getHandler() {
		return handler;
	}

	@Override
	public String getConfigName() {
		return configName;
	}
}
