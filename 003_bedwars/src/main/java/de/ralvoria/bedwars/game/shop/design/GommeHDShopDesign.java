/*
 * Chooses between two screens. With no page open, it builds a chest menu of page tabs framed by a
 * glass row above and below. With a page open, it builds a villager trade screen listing that
 * page's items as offers.
 */
package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.game.shop.ShopGUIBuilder;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopVillagerGUIBuilder;
import de.ralvoria.bedwars.game.shop.SimpleShopGUIBuilder;
import de.ralvoria.bedwars.util.ItemUtil;

import org.bukkit.inventory.ItemStack;

public class GommeHDShopDesign extends ShopDesign {

	@Override
	public SimpleShopGUIBuilder open(final OpenEvent e){
		if(e.getOpen() == null){
			ShopGUIBuilder b = new ShopGUIBuilder(e);

			for(int i=0; i<9; i++)
				b.addItem(this.createGlassPane());

			for(final ShopPage2 page:e.getPages())
				b.addItem(page);

			// The row index is captured before the height grows, so the bounds (row, row+1)
			// confine the second glass line to the newly added bottom row.
			final int row = b.getHeight();
			b.setHeight(b.getHeight()+1);

			for(int i=0; i<9; i++)
				b.addItem(this.createGlassPane(), GUI.AddItemFlag.createWithinY(row, row+1));

			return b;
		}else{
			ShopVillagerGUIBuilder b = new ShopVillagerGUIBuilder(e);

			for(final ShopItem item:e.getOpen().getItems()){
				// Items without any price are left out of the trade list.
				if(item.getPrices().size() == 0)
					continue;

				b.addOffer(item);
			}

			return b;
		}
	}

	private ItemStack createGlassPane(){
		return ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.BLACK_STAINED_GLASS_PANE), " ");
	}
}
