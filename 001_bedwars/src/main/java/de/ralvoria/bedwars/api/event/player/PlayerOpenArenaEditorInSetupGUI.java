package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Called when a player opens the editor of an arena in the setup GUI. Listeners may add their own
 * buttons to any category, or remove existing ones. The GUI implements the abstract callbacks, which
 * are used to redraw buttons that change after they were shown.
 */
public abstract class PlayerOpenArenaEditorInSetupGUI extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final RemoteArena arena;
	/**
	 * The constructor fills every category with an empty list, so get(category) never returns null
	 * here.
	 */
	private final Map<ButtonCategory, List<Button>> buttons = new EnumMap<>(ButtonCategory.class);
	
	public PlayerOpenArenaEditorInSetupGUI(Player player, RemoteArena arena){
		this.player = player;
		this.arena = arena;
		
		for(ButtonCategory category:ButtonCategory.values())
			this.buttons.put(category, new ArrayList<>());
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public RemoteArena getArena(){
		return this.arena;
	}
	
	/**
	 * The buttons of one category in the order they are shown. The list may be modified.
	 */
	public List<Button> getButtons(ButtonCategory category){
		return this.buttons.get(category);
	}
	
	public void addButton(Button button){
		// A button keeps the event that built it and calls that event's callbacks, so buttons from
		// another GUI are rejected.
		if(button.event != this)
			throw new IllegalArgumentException("Button was constructed for another GUI");
		
		this.buttons.get(button.getCategory()).add(button);
	}
	
	/**
	 * Returns false when the button is not in its category's list. Button does not override
	 * equals, so lookup is by identity.
	 */
	public boolean removeButton(Button button){
		return this.buttons.get(button.getCategory()).remove(button);
	}
	
	/**
	 * Only creates the button. It is not shown until added with addButton or through getButtons().
	 */
	public Button construct(Plugin plugin, ButtonCategory category, ButtonType type, @Nullable ItemStack icon, ClickListener listener){
		return new Button(this, plugin, category, type, icon, listener);
	}
	
	/**
	 * A button without icon and action that separates the buttons before it from those after it.
	 */
	public Button constructSpliterator(Plugin plugin, ButtonCategory category){
		// The click listener does nothing, so clicking a spliterator has no effect.
		return new Button(this, plugin, category, ButtonType.SPLITERATOR, null, (clicker, shiftClicked, outsideClick) -> { });
	}
	
	/**
	 * Called after the icon of a shown button has changed.
	 */
	public abstract void setButtonIcon(Button button, @Nullable ItemStack icon);
	
	/**
	 * Called after the visibility of a shown button has changed.
	 */
	public abstract void setButtonVisibility(Button button, boolean visible);
	
	/**
	 * Lets setIcon and setVisible skip redraw callbacks for buttons not currently shown.
	 */
	public abstract boolean buttonExists(Button button);
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
	
	
	public static class Button {
		
		private final PlayerOpenArenaEditorInSetupGUI event;
		private final Plugin plugin;
		private final ButtonCategory category;
		private final ButtonType type;
		private final ClickListener listener;
		private @Nullable ItemStack icon;
		private boolean visible = true;
		
		/**
		 * Private, so buttons are only made through construct or constructSpliterator, which ties
		 * each one to its event.
		 */
		private Button(PlayerOpenArenaEditorInSetupGUI event, Plugin plugin, ButtonCategory category, ButtonType type,
				@Nullable ItemStack icon, ClickListener listener){
			this.event = event;
			this.plugin = plugin;
			this.category = category;
			this.type = type;
			this.icon = icon;
			this.listener = listener;
		}
		
		public Plugin getPlugin(){
			return this.plugin;
		}
		
		public ButtonCategory getCategory(){
			return this.category;
		}
		
		public ButtonType getType(){
			return this.type;
		}
		
		public ClickListener getListener(){
			return this.listener;
		}
		
		public @Nullable ItemStack getIcon(){
			return this.icon;
		}
		
		/**
		 * The icon is stored first, so it is kept even when the button is not shown and no redraw
		 * happens.
		 */
		public void setIcon(@Nullable ItemStack icon){
			this.icon = icon;
			
			if(this.event.buttonExists(this))
				this.event.setButtonIcon(this, icon);
		}
		
		public boolean isVisible(){
			return this.visible;
		}
		
		public void setVisible(boolean visible){
			// Returns early when nothing changes, so setButtonVisibility only fires on a real
			// change. setIcon has no such check.
			if(this.visible == visible)
				return;
			
			this.visible = visible;
			
			if(this.event.buttonExists(this))
				this.event.setButtonVisibility(this, visible);
		}
	}
	
	public interface ClickListener {
		
		void onClick(Player clicker, boolean shiftClicked, boolean outsideClick);
	}
	
	public enum ButtonCategory {
		ACTIONS,
		MODIFY,
		SPAWNERS,
		TEAMS;
	}
	
	public enum ButtonType {
		ENABLE,
		DISABLE,
		REGENERATE,
		TELEPORT,
		ENTER,
		ENTER_AS_SPECTATOR,
		SAVE_BLOCKS,
		DELETE,
		CONFIGURE,
		PROPERTIES,
		SET_LOBBY,
		SET_SPECTATOR_SPAWN,
		SET_GAME_WORLD,
		SET_REGION_CORNERS,
		GET_ALL_TEAM_BEDS,
		SHOW_SPAWNERS,
		HIDE_SPAWNERS,
		REMOVE_ALL_SPAWNERS,
		SPAWNER,
		TEAM,
		SPLITERATOR;
	}
}
