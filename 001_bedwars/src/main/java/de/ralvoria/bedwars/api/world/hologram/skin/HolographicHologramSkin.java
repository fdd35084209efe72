package de.ralvoria.bedwars.api.world.hologram.skin;

import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * The skin of {@link de.ralvoria.bedwars.api.world.hologram.HologramSkinType#HOLOGRAM}: lines of
 * text, either the same for everyone or made for each player.
 */
public interface HolographicHologramSkin extends HologramSkin {
	
	/**
	 * The lines shown to everyone when there is no player-specific supplier.
	 */
	Collection<String> getLines();
	
	void setLines(Collection<String> lines);
	
	/**
	 * Same as the collection form, for lines given one by one.
	 */
	void setLines(String... lines);
	
	/**
	 * Makes the lines for each player who sees the hologram; null shows the same lines to everyone.
	 */
	void setPlayerSpecificLinesSupplier(@Nullable PlayerSpecificLinesSupplier supplier);
	
	@Nullable PlayerSpecificLinesSupplier getPlayerSpecificLinesSupplier();
	
	boolean hasPlayerSpecificLinesSupplier();
	
	/**
	 * Asks the supplier for the lines of every player who sees the hologram again.
	 */
	void updatePlayerSpecificLines();
	
	/**
	 * @return false when the player doesn't see the hologram or there is no supplier
	 */
	boolean updatePlayerSpecificLines(Player player);
	
	
	/**
	 * Because the callback may come later and on another thread, code in it must not count on the
	 * main thread or on the player still seeing the hologram.
	 */
	@FunctionalInterface
	interface PlayerSpecificLinesSupplier {
		
		/**
		 * Gives the callback the lines for the player; it may do so later and on another thread.
		 */
		void getLines(Player player, Consumer<List<String>> callback);
	}
}
