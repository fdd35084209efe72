/*
 * A migration of player data from an Origin, obtained from BedwarsAPI.prepareMigrationProcess.
 * run, cancel and isRunning control it, and registered Callbacks hear of success or failure along
 * with a Duration.
 */
package de.ralvoria.bedwars.api;

import java.time.Duration;
import java.util.Collection;

public interface MigrationProcess {

	Origin getOrigin();

	boolean run();

	boolean cancel();

	boolean isRunning();

	void addCallback(Callback callback);

	boolean removeCallback(Callback callback);

	Collection<Callback> getCallbacks();


	enum Origin {
		LOCAL(true),
		SQL(true),
		MONGO_DB(true),
		/**
		 * BEDWARS1058 is the only origin whose storage flag is false.
		 */
		BEDWARS1058(false);

		private final boolean storage;

		Origin(boolean storage){
			this.storage = storage;
		}

		/**
		 * Whether the origin is one of the plug-in's own storage services.
		 */
		public boolean isStorage(){
			return this.storage;
		}
	}

	interface Callback {

		void onSuccess(Duration duration);

		void onFail(Duration duration, String error);
	}
}
