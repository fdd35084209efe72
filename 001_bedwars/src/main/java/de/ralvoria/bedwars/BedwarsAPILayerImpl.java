/*
 * Resolves the API's default achievements and stat sets by looking up a bare id under the
 * "bedwars:" namespace in the shared registries, and throws when an entry has not been registered.
 * install() makes this object the layer the API answers through.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.unsafe.InitBedwarsAPILayer;

import java.util.Optional;

public class BedwarsAPILayerImpl extends InitBedwarsAPILayer {

	@Override
	public PlayerAchievement getDefaultAchievement(final String id) {
		// Callers pass only the bare id, which is prefixed here; for example "kills" is looked up
		// as "bedwars:kills".
		final Optional<PlayerAchievement> achievement = Registries.achievements.find("bedwars:" + id);

		if(!achievement.isPresent())
			throw new IllegalStateException("API looking for achievement bedwars:" + id + ", but hasn't been registred");

		return achievement.get();
	}

	@Override
	public PlayerStatSet getDefaultPlayerStatSet(final String id) {
		// Same namespacing as achievements. An unknown id throws instead of returning null, so
		// callers never get an empty result.
		final Optional<PlayerStatSet> statSet = Registries.statSets.find("bedwars:" + id);

		if(!statSet.isPresent())
			throw new IllegalStateException("API looking for stat sets bedwars:" + id + ", but hasn't been registred");

		return statSet.get();
	}

	public void install() {
		INSTANCE = this; // replace the inits layer from the api with this
	}

}
