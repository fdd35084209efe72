package de.ralvoria.bedwars.api.game.shop;

public enum ShopOpenCause {
	VILLAGER,
	MINI_SHOP,
	COMMAND,
	CHANGE_PAGE,
	REFRESH;

	/**
	 * Whether the shop opens anew, rather than being drawn again while it is open.
	 */
	public boolean isInitial(){
		// Only CHANGE_PAGE and REFRESH are redraws. Every other cause, including any added later,
		// counts as a fresh opening.
		return this != CHANGE_PAGE && this != REFRESH;
	}
}
