package de.ralvoria.bedwars.api.game.upgrade.layout;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public interface UpgradeShopLayoutHandler {

	/**
	 * Builds the GUI from what the event carries: player, team, upgrade levels and states.
	 */
	GUI build(OpenEvent event);

	/**
	 * Reads the layout's own settings from its section of the upgrade shop layout config. Layouts
	 * without settings have nothing to read.
	 */
	default void readConfigProperties(ConfigurationSection section){ }

	/**
	 * Writes the layout's own settings into its section of the upgrade shop layout config. Layouts
	 * without settings have nothing to write.
	 */
	default void writeConfigProperties(ConfigurationSection section){ }

	interface OpenEvent {

		UpgradeShopLayout getLayout();

		Player getPlayer();

		/**
		 * Arena and team may be null, so a layout must build a GUI without them.
		 */
		@Nullable Arena getArena();

		@Nullable Team getTeam();

		PlayerProperties getPlayerProperties();

		List<UpgradeLevel> getUpgradeLevels();

		UpgradeState getUpgradeState();

		Upgrade.State getUpgradeState(Upgrade upgrade);

		String getDefaultGUITitle();

		/**
		 * May be null; getData(defaultValue) gives the fallback in that case.
		 */
		@Nullable Object getData();

		<T> T getData(T defaultValue);

		void refresh();

		/**
		 * Like refresh, but with new data that the rebuilt GUI can read through getData.
		 */
		void refresh(@Nullable Object data);

		/**
		 * Builds the GUI item for one upgrade level; the overload also takes data for that item.
		 */
		GUIItem build(UpgradeLevel level);

		GUIItem build(UpgradeLevel level, @Nullable Object data);
	}
}
