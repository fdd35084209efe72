package de.ralvoria.bedwars.api.game.spawner;

import org.bukkit.plugin.Plugin;

/**
 * Changes how long a spawner takes between two drops, e.g. for a spawner upgrade.
 */
public interface SpawnerDurationModifier {

	String getId();

	Plugin getPlugin();

	Operation getOperation();

	double getValue();

	void setValue(double value);

	/**
	 * Whether the modifier is still added to its spawner.
	 */
	boolean isPresent();

	Spawner getSpawner();


	/**
	 * With a base of 6 s: SET 3 gives 3 s, ADD 2 gives 8 s, MULTIPLY 0.5 gives 3 s.
	 */
	enum Operation {
		/**
		 * The duration (in seconds) becomes the value.
		 */
		SET,
		/**
		 * The value (in seconds) is added to the duration.
		 */
		ADD,
		/**
		 * The duration is multiplied with the value.
		 */
		MULTIPLY
	}
}
