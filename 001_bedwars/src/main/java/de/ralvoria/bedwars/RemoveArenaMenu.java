/*
 * Shows a 5-row confirmation menu for removing one arena, with an orange border, a green confirm
 * item and a red cancel item. Confirming removes a local arena directly and reports it to the
 * player. For an arena on another server, it sends an arena remove command through the remote API
 * on this player's behalf. Cancelling, or hearing that this arena was removed, goes back to the
 * parent menu, or closes the inventory when there is no parent.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RemoveArenaMenu extends ArenaGUI {

	private final RemoteArena arena;
	private final ArenaGUI parentMenu;

	public RemoveArenaMenu(Player player, RemoteArena arena, @Nullable ArenaGUI parentMenu){
		super(player);

		this.arena = arena;
		this.parentMenu = parentMenu;
	}

	@Override
	public void open(Player player){
		setHeight(5);
		setTitle(MessageBuilder.ofConfig(Message.SetupGUI_YouSure).done(this.player));

		// background
		final ItemStack background = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ORANGE_STAINED_GLASS_PANE), " ");

		// Fills the top and bottom rows across the full width, then columns 0 and 8 of rows 1 to
		// 3.
		for(int i = 0; i < ChestGUI.WIDTH; i++){
			setItem(background, i, 0);
			setItem(background, i, 4);
		}

		for(int i = 1; i < 4; i++){
			setItem(background, 0, i);
			setItem(background, 8, i);
		}

		// yes
		setItem(
				ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GREEN_TERRACOTTA), MessageBuilder.ofConfig(Message.SetupGUI_RemoveArena_Yes).setPlaceholder("arena", arena.getName()).done(this.player)),
				2, 2,
				(player2, rightClick, shiftClick) -> {
					SoundEffects.SETUPGUI_CLICK_DESTROY.play(this.player);

					// Unlike the local branch, this one does not call goBack, and it does nothing
					// when the remote API does not know the player.
					if(!arena.isLocal()){
						final RemotePlayer onlinePlayer = RemoteAPI.get().getOnlinePlayer(this.player);

						if(onlinePlayer == null)
							return;

						arena.getRemoteServer().executeBedwarsCommand(
								onlinePlayer,
								"mbedwars",
								new String[]{
										"arena",
										"remove",
										arena.getRealName()
								});
					}else{
						((Arena2) arena.getLocal().getNative()).remove(CommandSenderWrapper.wrap(this.player), true);

						MessageBuilder.ofConfig(Message.Remove_Arena).setPlaceholder("arena", arena.getName()).send(this.player);

						goBack();
					}
				});

		// no
		setItem(
				ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.RED_TERRACOTTA), MessageBuilder.ofConfig(Message.SetupGUI_RemoveArena_No).setPlaceholder("arena", arena.getName()).done(this.player)),
				6, 2,
				(player2, rightClick, shiftClick) -> {
					SoundEffects.SETUPGUI_CLICK_PREVIOUS.play(this.player);

					goBack();
				});

		super.open(player);
	}

	@Override
	public void onArenaRemoved(RemoteArena arena){
		// Compares by reference, so only the same RemoteArena instance triggers navigation.
		if(arena == this.arena)
			goBack();
	}

	@Override
	public boolean isPersistent(){
		return false;
	}

	@Override
	public boolean isAvailable(){
		return arena.exists();
	}

	private void goBack(){
		if(parentMenu != null){
			// When a setup menu's arena no longer exists, it is skipped in favour of the main
			// setup menu.
			if(parentMenu instanceof ArenaSetupGUI2 && !arena.exists())
				ServiceRegistry.guiManager.showGUI(new SetupMainGUI(player));
			else
				ServiceRegistry.guiManager.showGUI(parentMenu);
		}else{
			player.closeInventory();
		}
	}
}
