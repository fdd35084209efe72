package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

/**
 * Decoration that puts one unclickable item into every slot of the outer border: the top and the
 * bottom row and the first and the last column. It loads and copies like {@link FillDecoElement}.
 */
public class BorderDecoElement extends FillDecoElement {

	public static final String BORDER_DECO_ID = "border-deco";

	@Override
	public String getId(){
		return BORDER_DECO_ID;
	}

	@Override
	public boolean isInside(int posX, int posY, int height){
		// 8 is the last column of a nine-wide chest row, and height - 1 is the last row. With
		// height 3, the middle row gets only x 0 and x 8.
		return posX == 0 || posX == 8 || posY == 0 || posY == height - 1;
	}

	@Override
	public void fill(ArenasGui gui){
		final int height = gui.getHeight();

		for(int x = 0; x < ChestGUI.WIDTH; x++){
			for(int y = 0; y < height; y++){
				if(isInside(x, y, height))
					fillAt(gui, x, y);
			}
		}
	}
}
