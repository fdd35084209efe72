package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The arenas GUI of one player: the chest GUI that the elements of an arena layout fill, with
 * the player it is built for (e.g. for placeholders in the icons).
 */
public class ArenasGui {

	private final ArenaLayout layout;
	private final ChestGUI gui;
	private final Player player;

	public ArenasGui(ArenaLayout layout, ChestGUI gui, Player player){
		this.layout = layout;
		this.gui = gui;
		this.player = player;
	}

	public ArenaLayout getLayout(){
		return this.layout;
	}

	public ChestGUI getGui(){
		return this.gui;
	}

	public Player getPlayer(){
		return this.player;
	}

	public int getHeight(){
		return this.gui.getHeight();
	}

	public void setItem(@Nullable GUIItem item, int x, int y){
		this.gui.setItem(item, x, y);
	}

	/**
	 * Same as {@link #setItem(GUIItem, int, int)}, for callers that pass null to empty the slot.
	 */
	public void setGUIItem(@Nullable GUIItem item, int x, int y){
		this.gui.setItem(item, x, y);
	}

	public void setItem(ItemStack stack, int x, int y){
		this.gui.setItem(stack, x, y);
	}

	public void setItem(ItemStack stack, int x, int y, ClickListener listener){
		this.gui.setItem(stack, x, y, listener);
	}

	public void removeItem(int x, int y){
		this.gui.removeItem(x, y);
	}

	/**
	 * Arranges the items of the row within the columns fromX to toX, both included.
	 */
	public void formatRow(int y, CenterFormat format, int fromX, int toX){
		this.gui.formatRow(y, format, fromX, toX);
	}

	/**
	 * Arranges the items of the column within the rows fromY to toY, both included. Items outside
	 * of these rows stay where they are.
	 */
	public void formatColumn(int x, CenterFormat format, int fromY, int toY){
		// A column outside the GUI's width is ignored.
		if(x < 0 || x >= ChestGUI.WIDTH)
			return;

		// The range is clamped to the GUI's rows: fromY -2 and toY 9 on a 6-row GUI become 0 to 5.
		fromY = Math.max(0, fromY);
		toY = Math.min(this.gui.getHeight() - 1, toY);

		// Clamping can leave an empty range, and then nothing moves.
		if(fromY > toY)
			return;

		final List<GUIItem> columnItems = new ArrayList<>();

		for(int y = fromY; y <= toY; y++){
			final GUIItem item = this.gui.getItem(x, y);

			if(item != null)
				columnItems.add(item);
		}

		// One position per item, each an offset from fromY within the range.
		final int[] positions = format.getPositions(columnItems.size(), toY - fromY + 1);

		// The whole range is cleared first, so a moved item leaves no copy in its old slot.
		for(int y = fromY; y <= toY; y++)
			this.gui.setItem((GUIItem) null, x, y);

		// Items keep their top-to-bottom order.
		for(int i = 0; i < positions.length; i++)
			this.gui.setItem(columnItems.get(i), x, fromY + positions[i]);
	}
}
