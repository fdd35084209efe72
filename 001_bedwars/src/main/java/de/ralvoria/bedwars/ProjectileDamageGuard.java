package de.ralvoria.bedwars;

/**
 * A hooked plug-in that handles the hits of fishing rods itself, so that the plug-in leaves them
 * alone (see ProjectileHitListener).
 */
public interface ProjectileDamageGuard {

	/**
	 * Whether the plug-in shall skip its own handling of fishing rod hits.
	 */
	boolean shouldIgnoreHits();
}
