package de.ralvoria.bedwars.tools;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;

import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * What only the server's internals can tell or do: entity sizes and sounds, a respawn click.
 * The plug-in's implementation is reached through {@link #get()}.
 */
public interface NMSHelper {

	/**
	 * Respawns a dead player as if they had clicked the respawn button.
	 */
	void simulatePlayerClickingRespawn(Player player);

	Sound getEntityDamageSound(Entity entity);

	Sound getEntityDeathSound(Entity entity);

	float getEntityWidth(Entity entity);

	float getEntityHeight(Entity entity);

	/**
	 * The implementation that the running plug-in has installed.
	 */
	public static NMSHelper get() {
		// Asks the API layer on every call; this interface keeps no instance itself.
		return BedwarsAPILayer.INSTANCE.getNMSHelper();
	}
}
