/*
 * Tracks which setup GUI each player is viewing, opens GUIs, and passes arena changes on to every
 * open one. showGUI records a GUI as current and, if it is persistent, also as previous, so open
 * can return the player to the last persistent menu or to a new SetupMainGUI. Once register adds
 * it as an arena listener, add, remove and other change events become the matching ArenaGUI
 * callbacks through forEachOpenGUI.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;

public class ArenaGUIManager implements ArenaEvent {

	/**
	 * ConcurrentHashMap lets forEachOpenGUI keep iterating without ConcurrentModificationException
	 * while showGUI writes new entries.
	 */
	private final Map<Player,ViewEntry> entries = new ConcurrentHashMap<>();

	public void register() {
		ServiceRegistry.arenaManager.addListener(this);
	}

	public void open(Player p) {
		final ViewEntry viewEntry = this.entries.get(p);

		if (viewEntry == null)
			showGUI(new SetupMainGUI(p));
		else
			showGUI(viewEntry.previous != null ? viewEntry.previous : new SetupMainGUI(p));
	}

	public void showGUI(ArenaGUI gui) {
		// check if still valid
		if (!gui.isAvailable()) {
			showGUI(new SetupMainGUI(gui.getPlayer()));
			return;
		}

		// update entry
		this.entries.compute(gui.getPlayer(), (player, viewEntry) -> {
			if (viewEntry == null)
				return new ViewEntry(gui, gui.isPersistent() ? gui : null);
			else {
				viewEntry.current = gui;

				// A non-persistent GUI clears previous, so a later open starts at the main menu
				// rather than at an old setup screen.
				if (gui.isPersistent())
					viewEntry.previous = gui;
				else
					viewEntry.previous = null;

				return viewEntry;
			}
		});

		// open
		gui.open(gui.getPlayer());
	}

	public void removePlayer(Player p) {
		this.entries.remove(p);
	}

	public void openArenaSetup(Player player, Arena2 arena, @Nullable ArenaGUI parentGUI, boolean creating) {
		openArenaSetupThen(player, arena, parentGUI, creating, null);
	}

	public void openArenaSetupThen(Player player, Arena2 arena, @Nullable ArenaGUI parentGUI, boolean creating, @Nullable Runnable onFinish) {
		// Cloned arenas are refused before any GUI opens.
		if (arena.getCloneParent() != null) {
			MessageBuilder.ofConfig(Message.ErrorAction_ArenaCloned).send(player);
			return;
		}

		if (arena.getRegenerationType() == RegenerationType.VOTING) {
			// Voting arenas get PlayersPerTeamGUI and all others get TeamArenaSetupGUI. In both
			// cases the anonymous subclass saves the arena after applying the changes, then runs
			// onFinish if one was given.
			showGUI(new PlayersPerTeamGUI(player, arena, parentGUI, creating) {
				@Override
				public void applyChanges() {
					super.applyChanges();
					arena.save();

					if (onFinish != null)
						onFinish.run();
				}
			});
		} else {
			showGUI(new TeamArenaSetupGUI(player, arena, parentGUI, creating) {
				@Override
				public void applyChanges() {
					super.applyChanges();
					arena.save();

					if (onFinish != null)
						onFinish.run();
				}
			});
		}
	}

	private void forEachOpenGUI(Consumer<ArenaGUI> action) {
		// Nothing is passed on unless the plugin state allows tasks.
		if (!MBedwars.getState().isTaskable())
			return;

		final Iterator<ViewEntry> it = this.entries.values().iterator();

		while (it.hasNext()) {
			final ViewEntry viewEntry = it.next();

			// A GUI that has become unavailable, such as the setup screen of a deleted arena,
			// loses its entry, and any player still viewing it is sent to a new main menu.
			if (!viewEntry.current.isAvailable()) {
				it.remove();

				if (!viewEntry.current.getPlayers().isEmpty())
					showGUI(new SetupMainGUI(viewEntry.current.getPlayer()));

				continue;
			}

			// GUIs that nobody has open are skipped but kept.
			if (viewEntry.current.getPlayers().isEmpty())
				continue;

			action.accept(viewEntry.current);
		}
	}

	@Override
	public void onUpdate(Arena2 arena, ArenaEvent.ArenaChangeType changeType) {
		onArenaChange(arena.getRemote(), changeType);
	}

	@Override
	public void onArenaChange(RemoteArena remoteArena, ArenaEvent.ArenaChangeType changeType) {
		switch (changeType) {
			case ADD:
				forEachOpenGUI(it -> it.onArenaAdded(remoteArena));
				break;
			case REMOVE:
				forEachOpenGUI(it -> it.onArenaRemoved(remoteArena));
				break;
			default:
				forEachOpenGUI(it -> it.onArenaChanged(remoteArena, changeType));
				break;
		}
	}

	@AllArgsConstructor
	static class ViewEntry {

		public ArenaGUI current;
		public ArenaGUI previous;
	}
}
