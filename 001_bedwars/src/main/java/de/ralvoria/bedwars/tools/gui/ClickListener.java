package de.ralvoria.bedwars.tools.gui;

import org.bukkit.entity.Player;

/**
 * What happens when a player clicks a {@link GUIItem}.
 */
@FunctionalInterface
public interface ClickListener {

	/**
	 * A click with the mouse.
	 *
	 * @param player who clicked
	 * @param leftClick whether it was a left click
	 * @param shiftClick whether shift was held
	 */
	void onClick(Player player, boolean leftClick, boolean shiftClick);

	/**
	 * A press of a number key (1 to 9) while the cursor is on the item. By default it counts as a
	 * left click.
	 */
	default void onNumClick(Player player, int number) {
		// Counts as a left click without shift.
		onClick(player, true, false);
	}


	/**
	 * Does nothing on any click.
	 */
	public static class Silent implements ClickListener {

		/**
		 * Has no state, so one instance serves every item.
		 */
		public static final Silent INSTANCE = new Silent();

		@Override
		public void onClick(Player player, boolean leftClick, boolean shiftClick) { }

		@Override
		public void onNumClick(Player player, int number) { }
	}

	/**
	 * Passes every click on to another listener. Extend it to change the handling of some clicks.
	 */
	public static class Proxy implements ClickListener {

		private final ClickListener target;

		public Proxy(ClickListener target) {
			this.target = target;
		}

		public ClickListener getTarget() {
			return this.target;
		}

		@Override
		public void onClick(Player player, boolean leftClick, boolean shiftClick) {
			// A null target is accepted by the constructor and fails with a NullPointerException
			// on the first click.
			this.target.onClick(player, leftClick, shiftClick);
		}

		@Override
		public void onNumClick(Player player, int number) {
			// Passed on as a number click, so a target's own handling of number keys stays in
			// effect instead of becoming a left click.
			this.target.onNumClick(player, number);
		}
	}
}
