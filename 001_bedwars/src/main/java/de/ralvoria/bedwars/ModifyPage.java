/*
 * Arena-list page of the setup menu; clicking an arena plays a click sound and opens that arena's
 * own setup menu.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class ModifyPage extends PagedArenaListGUI {

	public ModifyPage(SetupMainGUI gui, Player player){
		super(gui, player);
	}

	@Override
	protected void onArenaClicked(RemoteArena arena){
		SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);

		// open arena menu
		ServiceRegistry.guiManager.showGUI(new ArenaSetupGUI2(this.player, arena));
	}
}
