/*
 * Opens the arena-selection chest menu for a player, built from a copy of a layout, and keeps the
 * updatable elements of open menus in one shared list. register subscribes this object to arena
 * changes, and each change is then pushed to every element in that list. Elements leave the list
 * when the menu is closed by its last viewer.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.PlayerAction.ViewType;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;

public class ArenasGuiOpener implements ArenaEvent {

	/**
	 * Elements of open menus that want arena updates; createGui adds to it and onClose removes
	 * from it.
	 */
	private final List<GUIElement> activeElements = new ArrayList<>();
	
	public void register() {
		ServiceRegistry.arenaManager.addListener(this);
	}
	
	public void open(Player player, ArenaLayout layout, @Nullable ArenaCondition condition){
		// Working on a copy means setCondition and fill act on fresh elements, not on those held
		// by the registered layout.
		final ArenasGui gui = createGui(layout.copy(), player, condition);
		
		// The marker lets LayoutLoader find and close every open menu before the layouts are
		// reloaded.
		ServiceRegistry.playerMetadata.addMarker(player, ViewType.OPEN_ARENAS_GUI);
		gui.getGui().open(player);
	}
	
	private ArenasGui createGui(ArenaLayout layout, Player player, @Nullable ArenaCondition condition){
		final ArenasGui gui = new ArenasGui(
				layout,
				
				new ChestGUI(layout.getHeight(), MessageBuilder.ofString(
						layout.getTitle()
				).done(player)){
					
					@Override
					public void onClose(Player player){
						super.onClose(player);
						
						ServiceRegistry.playerMetadata.removeMarker(player, ViewType.OPEN_ARENAS_GUI);
						
						if(getPlayers().size() <= 1) // only stop updating the elements if no other players are watching
							activeElements.removeAll(Arrays.asList(layout.getElements()));
					}
				},
				
				player);
		
		try{
			for(GUIElement element:layout.getElements()){
				element.setCondition(condition);
				element.fill(gui);
				
				if(element.isUpdatable())
					this.activeElements.add(element);
			}
		}catch(RuntimeException e){
			e.printStackTrace();
			
			if(e.getMessage() != null)
				Logger.log("An error has occurred while using \"" + layout.getName() + "\": " + e.getMessage());
		}
		
		return gui;
	}
	
	@Override
	public void onUpdate(Arena2 arena, ArenaChangeType changeType){
		// Local arena updates are forwarded through the same path as remote changes.
		onArenaChange(arena.getRemoteArena(), changeType);
	}
	
	@Override
	public void onArenaChange(RemoteArena arena, ArenaChangeType changeType){
		for(GUIElement element:this.activeElements)
			element.updateArena(arena, changeType);
	}
	
}
