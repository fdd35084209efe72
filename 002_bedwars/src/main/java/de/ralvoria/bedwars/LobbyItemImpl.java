/*
 * Holds one configured lobby hotbar item: its fixed id and slot, the stack shown, the
 * configuration name turned into a display name, an optional handler and a list of commands. The
 * handler is kept both as an id and as a resolved object, and setHandler and setHandlerId keep the
 * two in step by looking the id up in the lobby item handler registry.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandler;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class LobbyItemImpl implements LobbyItem {

	private final String id;
	private final int slot;
	private ItemStack item;
	private String handlerId;
	private LobbyItemHandler handler;
	private String configName;
	private boolean commandsAsConsole = false;

	private final List<String> commands = new ArrayList<>(0);

	public LobbyItemImpl(String id, int slot, ItemStack item, String configName) {
		Validate.notNull(id, "id");
		Validate.notNull(item, "item");
		Validate.notNull(configName, "configName");
		// Slots are limited to 0 through 8, the hotbar range of a player inventory.
		Validate.isTrue((slot >= 0 && slot <= 8), "slot out of bounds (must be between 0 and 8)");
		this.id = id;
		this.slot = slot;
		this.item = item;
		this.configName = configName;
	}

	public LobbyItemImpl(String id, int slot, ItemStack item, String configName, @Nullable LobbyItemHandlerType handlerType) {
		this(id, slot, item, configName);
		// A null type leaves the item without a handler; otherwise the handler is resolved through
		// the registry exactly as setHandlerId does.
		String handlerId = (handlerType != null) ? handlerType.getId() : null;
		if (handlerId != null) {
			setHandlerId(handlerId);
		} else {
			this.handlerId = null;
			this.handler = null;
		}
	}

	@Override
	public String getName(CommandSender player) {
		// The configuration name is run through MessageBuilder for each sender, so the result can
		// differ per player.
		return MessageBuilder.ofString(this.configName).done(player);
	}

	@Override
	public void setConfigName(String name) {
		Validate.notNull(name, "name");
		this.configName = name;
	}

	@Override
	public void setItem(ItemStack is) {
		Validate.notNull(is, "is");
		this.item = is;
	}

	@Override
	public void setHandler(@Nullable LobbyItemHandler handler) {
		if (handler == null) {
			this.handler = null;
			this.handlerId = null;
		} else {
			// A handler that is not registered is accepted as is; only a different object
			// registered under the same id makes the call return without changing anything.
			final Optional<Registries.RegistryEntry<LobbyItemHandler>> ref = Registries.lobbyItemHandlers.find(handler.getId());
			// a different handler is already registered under this id
			if (ref.isPresent() && !ref.get().get().equals(handler)) {
				return;
			}
			this.handler = handler;
			this.handlerId = handler.getId();
		}
	}

	@Override
	public void setHandlerId(@Nullable String id) {
		if (id == null) {
			this.handler = null;
			this.handlerId = null;
		} else {
			final Optional<Registries.RegistryEntry<LobbyItemHandler>> ref = Registries.lobbyItemHandlers.find(id);
			// The id is kept even when nothing is registered under it, so getHandler can return
			// null while getHandlerId still reports the id.
			this.handlerId = id;
			this.handler = ref.isPresent() ? ref.get().get() : null;
		}
	}

	@Override
	public List<String> getCommands() {
		// A read-only view over the live list, so later addCommand or removeCommand calls show
		// through it.
		return Collections.unmodifiableList(this.commands);
	}

	@Override
	public void addCommand(String command) {
		this.commands.add(command);
	}

	@Override
	public boolean removeCommand(String command) {
		// Duplicates are allowed; only the first matching entry is removed.
		return this.commands.remove(command);
	}

	/**
	 * Whether the commands run as the console instead of as the player who uses the item.
	 */
	@Override
	public boolean isCommandsAsConsole() {
		return this.commandsAsConsole;
	}

	public void setCommandsAsConsole(boolean commandsAsConsole) {
		this.commandsAsConsole = commandsAsConsole;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public int getSlot() {
		return this.slot;
	}

	@Override
	public ItemStack getItem() {
		return this.item;
	}

	@Override
	public String getHandlerId() {
		return this.handlerId;
	}

	@Override
	public LobbyItemHandler getHandler() {
		return this.handler;
	}

	@Override
	public String getConfigName() {
		return this.configName;
	}
}
