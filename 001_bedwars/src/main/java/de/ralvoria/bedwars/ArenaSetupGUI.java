/*
 * Common frame for the arena create and configure menus. The top row holds a rename button, cancel
 * and apply, row 1 is a black separator, and buildItems supplies the subclass content below. open
 * rebuilds the frame each time, and applyChanges runs only from the apply button, just before
 * goBack. While listening is true, closing the chest reopens it a tick later, up to four times, so
 * the player can come back from the rename anvil. goBack and the rename flow turn listening off to
 * control this.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class ArenaSetupGUI extends ArenaGUI {

	protected final Arena2 arena;
	private final ArenaGUI parentGUI;
	protected final boolean creating;
	/**
	 * While false, onClose neither counts the close nor reopens the GUI.
	 */
	private boolean listening = true;
	/**
	 * Closes seen while listening; reset to zero when the rename anvil opens.
	 */
	private int closeCount = 0;

	public ArenaSetupGUI(Player player, Arena2 arena, @Nullable ArenaGUI parentGUI, boolean creating) {
		super(player);

		this.arena = arena;
		this.parentGUI = parentGUI;
		this.creating = creating;
	}

	protected abstract int getRowCount();
	protected abstract void buildItems();
	protected abstract void applyChanges();

	@Override
	public void open(Player p) {
		setTitle(MessageBuilder.ofConfig((!this.creating) ? Message.SetupGUI_Configure_Title : Message.SetupGUI_Create_Title).done(this.player));
		setHeight(getRowCount());

		// rename button
		addRenameButton();

		// cancel & done button
		setItem(ItemUtils.setDisplayName(
			SkullType2.RED_BALL.toItemStack(),
			ChatColor.RED + MessageBuilder.ofConfig(Message.Cancel).done(this.player)
		), 7, 0, (player, clickPrimary, modifierKey) -> goBack());

		setItem(
			ItemUtils.setDisplayName(
				SkullType2.GREEN_BALL.toItemStack(), ChatColor.GREEN + MessageBuilder.ofConfig(Message.Apply).done(this.player)
			), 8, 0, (player, clickPrimary, modifierKey) -> {
				applyChanges();
				goBack();
			}
		);

		// border
		final ItemStack blackPaneItem = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BLACK_STAINED_GLASS_PANE), " ");
		final ItemStack grayPaneItem = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE), " ");

		for (int x = 0; x < ChestGUI.WIDTH; x++) {
			// Gray panes fill only the top-row slots the buttons left empty; every slot of row 1
			// is set to black.
			if (getItem(x, 0) == null)
				setItem(grayPaneItem, x, 0);

			setItem(blackPaneItem, x, 1);
		}

		// impl
		buildItems();

		super.open(p);
	}

	@Override
	public void onClose(Player player) {
		super.onClose(player);

		// re-open after closing, e.g. when returning from the rename anvil (limited amount of times)

		if (this.listening && ++this.closeCount <= 4) {
			// The counter only goes up while listening, and a fifth close ends the reopening; the
			// reopen runs one tick later and only if the player is still online.
			Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
				if (player.isOnline())
					ServiceRegistry.guiManager.showGUI(this);
			}, 1);
		}
	}

	@Override
	public void onArenaRemoved(RemoteArena remoteArena) {
		// Leaves when this arena is removed; remote arenas are compared by identity.
		if (remoteArena == this.arena.getRemote())
			goBack();
	}

	@Override
	public void onArenaChanged(RemoteArena remoteArena, ArenaEvent.ArenaChangeType changeType) {
		if (remoteArena == this.arena.getRemote() && changeType == ArenaEvent.ArenaChangeType.RENAME)
			addRenameButton();
	}

	/**
	 * Never remembered as the manager's previous GUI, so reopening the menu lands on the main
	 * screen.
	 */
	@Override
	public boolean isPersistent() { return false; }

	/**
	 * An arena being created counts as available before it exists.
	 */
	@Override
	public boolean isAvailable() {
		return this.creating || this.arena.exists();
	}

	private void addRenameButton() {
		setItem(
			ItemUtils.setDisplayName(
				ItemUtils.setLore(
					ItemFactory.create(MaterialMapping.NAME_TAG),
					new String[] { ChatColor.GRAY + "<" + MessageBuilder.ofConfig(Message.SetupGUI_ClickToRename).done(this.player) + ">" }
				),
				this.arena.getName()
			), 4, 0, (player, clickPrimary, modifierKey) -> {
				// Stops the chest's own close, caused by the anvil opening, from scheduling a
				// reopen.
				this.listening = false;
				this.closeCount = 0;

				final AnvilGUI gui = new AnvilGUI(MessageBuilder.ofString(this.arena.getName()).done(this.player));

				gui.setTitle(MessageBuilder.ofConfig(Message.SetupGUI_Rename_Title).done(this.player));
				// Closing the anvil turns listening back on and goes through onClose, which
				// schedules this GUI to reopen.
				gui.addCloseListener(playerX -> {
					this.listening = true;
					this.onClose(playerX);
				});
				gui.addListener((playerX, text) -> {
					// An invalid name only warns the player; a name that already exists warns and
					// reopens the anvil for another try.
					if (!Arena2.isNameValid(text)) {
						SoundEffects.SETUPGUI_FAILURE.play(this.player);
						MessageBuilder.ofConfig(Message.ArenaName_Contains_IllegalChars)
							.send(playerX);
						return;
					}

					// check if arena exists already
					if (BedwarsAPI.getGameAPI().getArenaByExactName(text) != null) {
						SoundEffects.SETUPGUI_FAILURE.play(this.player);
						MessageBuilder.ofConfig(Message.Exists_Arena)
							.setPlaceholder("arena", text)
							.send(playerX);
						gui.open(this.player);
						return;
					}

					// save
					if (this.creating)
						this.arena.setName(text);
					else {
						this.arena.rename(text);

						MessageBuilder.ofConfig(Message.Saved_Arena)
							.setPlaceholder("arena", this.arena.getName())
							.send(this.player);
					}

					ServiceRegistry.guiManager.showGUI(this);
					this.listening = true;
				});

				SoundEffects.SETUPGUI_SUCCESS.play(this.player);
				gui.open(this.player);
			}
		);
	}

	private void goBack() {
		this.listening = false;

		SoundEffects.SETUPGUI_CLICK_PREVIOUS.play(this.player);

		if (this.parentGUI != null) {
			// If the parent is an ArenaSetupGUI2 and the arena does not exist, the main menu opens
			// instead; with no parent the inventory is closed.
			if (this.parentGUI instanceof ArenaSetupGUI2 && !this.arena.exists()) {
				ServiceRegistry.guiManager.showGUI(new SetupMainGUI(this.player));
			} else {
				ServiceRegistry.guiManager.showGUI(this.parentGUI);
			}
		} else
			this.player.closeInventory();
	}
}
