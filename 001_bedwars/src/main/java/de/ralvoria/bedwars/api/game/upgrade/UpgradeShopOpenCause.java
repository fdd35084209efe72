package de.ralvoria.bedwars.api.game.upgrade;

public enum UpgradeShopOpenCause {
	UPGRADE_DEALER,
	COMMAND,
	PLUGIN,
	REFRESH;

	/**
	 * Whether the shop opens anew, rather than being drawn again while it is open.
	 */
	public boolean isInitial(){
		// Every cause except REFRESH counts as an initial opening.
		return this != REFRESH;
	}
}
