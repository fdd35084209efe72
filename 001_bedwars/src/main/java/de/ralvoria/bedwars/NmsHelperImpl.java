package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.NMSHelper;

import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The API's access to the server's internals: forwards to the running version's adapter.
 */
public class NmsHelperImpl implements NMSHelper {

	@Override
	public void simulatePlayerClickingRespawn(Player player) {
		// the adapters respawn the player the way the respawn button does
		ServerVersion.getNms().respawnPlayer(player);
	}

	@Override
	public Sound getEntityDamageSound(Entity entity) {
		// the adapter names the entity's hurt sound
		final String soundName = ServerVersion.getNms().getHurtSoundName(entity);

		// A null name skips the lookup and returns null.
		return soundName != null ? ServerVersion.getNms().getSoundByName(soundName) : null;
	}

	@Override
	public Sound getEntityDeathSound(Entity entity) {
		// the adapter names the entity's death sound
		final String soundName = ServerVersion.getNms().getDeathSoundName(entity);

		// A null name skips the lookup and returns null.
		return soundName != null ? ServerVersion.getNms().getSoundByName(soundName) : null;
	}

	@Override
	public float getEntityWidth(Entity entity) {
		// Width and height come straight from the adapter of the running version.
		return ServerVersion.getNms().getEntityWidth(entity);
	}

	@Override
	public float getEntityHeight(Entity entity) {
		return ServerVersion.getNms().getEntityHeight(entity);
	}
}
