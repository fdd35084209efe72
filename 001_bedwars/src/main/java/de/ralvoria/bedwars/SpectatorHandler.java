/*
 * Holds one spectator hotbar item: its id, slot, item stack, display name, an optional item
 * handler and a list of commands to run. The handler is set either directly or by id; both setters
 * keep handler and handlerId together, and both clear them on null. Display names go through
 * MessageBuilder so they are resolved for each viewer.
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

import lombok.Getter;
import lombok.Setter;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class SpectatorHandler implements SpectatorItem {

	@Getter
	private final String id;
	@Getter
	private final int slot;
	@Getter
	private ItemStack item;
	@Getter
	private String handlerId;
	@Getter
	private SpectatorItemHandler handler;
	@Getter
	private String configName;
	private final List<String> commands = new ArrayList<>(0);
	@Getter @Setter
	private boolean commandsAsConsole;

	public SpectatorHandler(final String id, final int slot, final ItemStack is, final String configName) {
		Validate.notNull(id, "id");
		Validate.notNull(is, "item");
		Validate.notNull(configName, "configName");
		// Slots are limited to 0 through 8, the nine hotbar slots; for example 9 throws.
		Validate.isTrue(slot >= 0 && slot <= 8, "slot out of bounds (must be between 0 and 8)");

		this.id = id;
		this.slot = slot;
		this.item = is;
		this.configName = configName;
	}

	public SpectatorHandler(final String id, final int slot, final ItemStack is, final String configName, @Nullable final SpectatorItemHandlerType type) {
		this(id, slot, is, configName);
		
		// A non-null type goes through setHandlerId so the handler is resolved from the registry;
		// a null type leaves the item without a handler.
		final String handlerId = type != null ? type.getId() : null;
		
		if (handlerId != null)
			this.setHandlerId(handlerId);
		else {
			// Both fields are cleared together so handlerId and handler never disagree after
			// construction.
			this.handlerId = null;
			this.handler = null;
		}
	}

	@Override
	public String getName(final CommandSender player) {
		return MessageBuilder.ofString(this.configName)
			.done(player);
	}

	@Override
	public void setConfigName(final String name) {
		Validate.notNull(name, "name");

		this.configName = name;
	}

	@Override
	public void setItem(final ItemStack is) {
		Validate.notNull(is, "is");
		
		this.item = is;
	}

	@Override
	public void setHandler(final @Nullable SpectatorItemHandler handler) {
		if (handler == null) {
			this.handler = null;
			this.handlerId = null;
			return;
		}

		final Optional<Registries.RegistryEntry<SpectatorItemHandler>> lookup = Registries.spectatorItemHandlers.find(handler.getId());

		// A handler whose id is already registered to a different handler object is silently
		// ignored, leaving the current handler and id unchanged.
		if (lookup.isPresent() && !lookup.get().get().equals(handler))
			return; // an item handler with the same id is registered already

		this.handler = handler;
		this.handlerId = handler.getId();
	}

	@Override
	public void setHandlerId(final @Nullable String handlerId) {
		if (handlerId == null) {
			this.handler = null;
			this.handlerId = null;
			return;
		}

		final Optional<Registries.RegistryEntry<SpectatorItemHandler>> lookup = Registries.spectatorItemHandlers.find(handlerId);
		// The id is kept even when nothing is registered under it yet, in which case handler stays
		// null until the id is set again.
		this.handlerId = handlerId;
		this.handler = lookup.isPresent() ? lookup.get().get() : null;
	}
	
	@Override
	public List<String> getCommands() {
		// Callers get a read-only view, so commands change only through addCommand and
		// removeCommand.
		return Collections.unmodifiableList(this.commands);
	}

	@Override
	public void addCommand(final String cmd) {
		this.commands.add(cmd);
	}

	@Override
	public boolean removeCommand(final String cmd) {
		return this.commands.remove(cmd);
	}
	
}
