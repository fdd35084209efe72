package de.ralvoria.bedwars.api.game.shop.layout;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ShopLayoutHandler {

	/**
	 * Receives everything about a single opening and returns the GUI to show.
	 */
	GUI build(OpenEvent event);

	/**
	 * Reads the layout's own settings from its section of the shop layout config. Layouts without
	 * settings have nothing to read.
	 */
	default void readConfigProperties(ConfigurationSection section){ }

	/**
	 * Writes the layout's own settings into its section of the shop layout config. Layouts
	 * without settings have nothing to write.
	 */
	default void writeConfigProperties(ConfigurationSection section){ }


	/**
	 * Everything a layout needs to draw one opening of the shop for one player.
	 */
	interface OpenEvent {

		ShopLayout getLayout();

		Player getPlayer();

		/**
		 * Null when there is no arena.
		 */
		@Nullable Arena getArena();

		PlayerProperties getPlayerProperties();

		List<ShopPage> getPages();

		/**
		 * May be null, and setOpenPage accepts null as well.
		 */
		@Nullable ShopPage getOpenPage();

		void setOpenPage(@Nullable ShopPage page);

		/**
		 * A wildcard list: it can be read but not added to.
		 */
		List<? extends ShopItem> getPageItems();

		String getDefaultGUITitle();

		String getSituationalGUITitle();

		boolean isGUITitleAsShopPage();

		/**
		 * Null when there is no data.
		 */
		@Nullable Object getData();

		<T> T getData(T defaultValue);

		GUIItem build(ShopPage page);

		GUIItem build(ShopItem item);

		/**
		 * A button that opens the page with the given data (e.g. an offset or the chosen item).
		 */
		GUIItem build(ShopPage page, @Nullable Object data);

		GUIItem buildHome(ItemStack icon);

		/**
		 * Builds the offer form of an item, in contrast to the GUIItem builders above.
		 */
		VillagerOffer buildOffer(ShopItem item);
	}
}
