package de.ralvoria.bedwars.api.game.upgrade;

import java.util.Locale;

public enum UpgradeTriggerHandlerType {
	SHARPNESS,
	ARMOR_PROTECTION,
	HASTE,
	SPAWNER_MULTIPLIER,
	HEAL_POOL,
	FEATHER_FALL,
	REGULAR_TRAP,
	ALARM_TRAP,
	MINING_FATIGUE_TRAP,
	COUNTER_OFFENSIVE_TRAP,
	PLUGIN;

	/**
	 * The id of the plug-in's own handler of this type, e.g. bedwars:leave; null for PLUGIN
	 * (handlers of other plug-ins have their own ids).
	 */
	public String getId(){
		// e.g. HEAL_POOL gives bedwars:heal_pool; Locale.ENGLISH keeps it independent of the
		// server locale.
		return this == PLUGIN ? null : "bedwars:" + name().toLowerCase(Locale.ENGLISH);
	}
}
