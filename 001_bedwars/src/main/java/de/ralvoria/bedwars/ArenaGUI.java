/*
 * Base for the setup menus: a chest GUI tied to one player that can react to arena list changes,
 * ask for a second click before an action, run plugin subcommands as that player, and draw arena
 * icons. confirmAction keeps one pending confirmation at a time in pendingId, pendingAction and
 * closeTask. cancelConfirm clears all three and removes the glow; it runs on a second click, on a
 * five-second timer, or when the GUI closes.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaEditorInSetupGUI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public abstract class ArenaGUI extends ChestGUI {

	@Getter public final Player player;
	/**
	 * Set while a confirmation is pending, together with pendingId and pendingAction;
	 * cancelConfirm relies on both being non-null.
	 */
	private BukkitTask closeTask;
	private String pendingId;
	private Consumer<UnaryOperator<ItemStack>> pendingAction;

	public ArenaGUI(Player player) {
		this.player = player;
	}

	public void onArenaAdded(RemoteArena remoteArena) {}
	public void onArenaRemoved(RemoteArena remoteArena) {}
	public void onArenaChanged(RemoteArena remoteArena, ArenaEvent.ArenaChangeType changeType) {}

	/**
	 * Defaults read by ArenaGUIManager: a persistent GUI is remembered for reopening, and an
	 * unavailable one is replaced by the main menu.
	 */
	public boolean isPersistent() { return true; }
	public boolean isAvailable() { return true; }

	@Override
	public void onClose(Player player) {
		// cancel click confirmation
		if (this.closeTask != null)
			cancelConfirm();
	}

	public void confirmClick(PlayerOpenArenaEditorInSetupGUI.Button button, Runnable clickAction) {
		// The id ties the confirmation to this button's hash; the edit action rewrites the
		// button's icon with whatever modifier it is given, such as adding or removing glow.
		confirmAction("B" + button.hashCode(), modifier -> button.setIcon(modifier.apply(button.getIcon())), clickAction);
	}

	public void confirmAction(String id, Consumer<UnaryOperator<ItemStack>> editAction, Runnable clickAction) {
		// check if a click confirmation is already in progress
		if (this.pendingId != null) {
			// check if same button was clicked
			if (this.pendingId.equals(id)) {
				// Second click on the same id within the window: the glow is cleared first, then
				// the action runs.
				cancelConfirm();
				clickAction.run();
				SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);

				return;
			} else
				cancelConfirm(); // button differs from previous, cancel previous
		}

		// start new click confirmation
		SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);
		MessageBuilder.ofConfig(Message.SetupGUI_Confirm_Action)
			.send(this.player);

		this.pendingId = id;
		// The confirmation expires after 100 ticks, which is 5 seconds at 20 ticks per second.
		this.closeTask = Bukkit.getScheduler().runTaskLater(MBedwars.instance, this::cancelConfirm, 5 * 20);

		this.pendingAction = editAction;
		// Highlights the pending icon; a null icon is passed through unchanged.
		editAction.accept(icon -> {
			if (icon == null)
				return null;

			return ItemUtils.setGlow(icon, true);
		});
	}

	/**
	 * Callers must first check that a confirmation is pending, because otherwise closeTask and
	 * pendingAction are null.
	 */
	private void cancelConfirm() {
		this.closeTask.cancel();

		this.pendingAction.accept(icon -> {
			if (icon == null)
				return null;

			return ItemUtils.setGlow(icon, false);
		});

		this.closeTask = null;
		this.pendingAction = null;
		this.pendingId = null;
	}

	public void runArenaCommand(String arena, String cmdStr, String... args) {
		// Arena commands sit under the arena collection, so the path becomes for example "arena
		// setspawn".
		cmdStr = "arena " + cmdStr;

		final SubCommand subCmd = findCommand(cmdStr);

		if (subCmd == null)
			return;

		String label = "/mbedwars " + cmdStr;

		if (args.length >= 1)
			label += " " + String.join(" ", args);

		if (!subCmd.getUsage().isEmpty())
			label += " " + subCmd.getUsage();

		// Each argument is a format template filled with the arena name, so "%s" with arena castle
		// becomes castle. This rewrites the caller's array, after the label was built from the
		// unfilled templates.
		for (int i = 0; i < args.length; i++)
			args[i] = String.format(args[i], arena);

		subCmd.getHandler().onFire(this.player, label, args);
	}

	public void runCommand(String cmdStr) {
		final SubCommand subCmd = findCommand(cmdStr);

		if (subCmd == null)
			return;

		SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);

		cmdStr = "/mbedwars " + cmdStr;
		// No arguments are passed; the handler receives null rather than an empty array.
		subCmd.getHandler().onFire(this.player, cmdStr, null);
	}

	private SubCommand findCommand(String path) {
		// Walks the path word by word. Every word except the last must name a nested
		// CommandsCollection, otherwise the result is null; the last word is looked up in the
		// final collection, which can also return null.
		final String[] splitPath = path.split(" ");

		CommandsCollection subCmd = ServiceRegistry.commandWrapper.getCommandsCollection();
		for (int i = 0; i < splitPath.length - 1; i++) {
			final SubCommand command = subCmd.getCommand(splitPath[i]);

			if (!(command instanceof CommandsCollection))
				return null;

			subCmd = (CommandsCollection) command;
		}

		return subCmd.getCommand(splitPath[splitPath.length - 1]);
	}

	public ItemStack createArenaIcon(RemoteArena remoteArena) {
		final ItemStack item = remoteArena.getIcon();
		final ItemMeta meta = item.getItemMeta();
		final List<String> lore = new ArrayList<>();

		ChatColor statusColor = ChatColor.GREEN;
		// Any status not listed here stays green.
		switch (remoteArena.getStatus()) {
			case LOBBY:
				statusColor = ChatColor.YELLOW;
				break;
			case RUNNING:
				statusColor = ChatColor.GOLD;
				break;
			case END_LOBBY:
			case RESETTING:
				statusColor = ChatColor.AQUA;
				break;
			case STOPPED:
				statusColor = ChatColor.RED;
				break;
		}

		lore.add(statusColor + ChatColor.stripColor(remoteArena.getStatus().getSignName(this.player)));

		// Only a status that can hold players gets a count line, such as 3 / 8.
		if (remoteArena.getStatus().canHavePlayers())
			lore.add("" + ChatColor.GRAY + remoteArena.getPlayersCount() + " / " + remoteArena.getMaxPlayers());

		meta.setDisplayName(ChatColor.WHITE + remoteArena.getName());
		meta.setLore(lore);
		item.setItemMeta(meta);

		return item;
	}
}
