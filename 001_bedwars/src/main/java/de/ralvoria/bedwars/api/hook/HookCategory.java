package de.ralvoria.bedwars.api.hook;

/**
 * What kind of plug-in a {@link Hook} connects to.
 */
public enum HookCategory {
	PARTIES,
	NICKNAMING,
	CLOUD_SYSTEM,
	CURRENCY,
	/**
	 * For hooks that fit none of the other kinds.
	 */
	MISCELLANEOUS;
}
