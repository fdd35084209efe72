/*
 * Tracks a countdown as an absolute end time in milliseconds, so remaining seconds come from the
 * clock. setValue and setValueAnimated move the end, update scales elapsed time by a speed, and
 * displayTo writes whole remaining seconds to each player's level and the remaining fraction to
 * the exp bar.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public class CountdownTask {

	/**
	 * Fixed at construction; the bar fraction measures time left against the span from here to the
	 * shown end.
	 */
	private final long startTime;
	private long endTime;
	/**
	 * An animStartTime of -1 means no easing runs; a soft change eases the bar from animFromTime
	 * to the new end over animDuration ms.
	 */
	private long animStartTime = -1, animFromTime, animDuration;
	private long lastUpdateTime = -1;

	public CountdownTask(final double seconds){
		this.startTime = System.currentTimeMillis();

		setValue(seconds);
	}

	public void displayTo(final Iterable<Player> players){
		if(!Config2.lobby_exbar_animation)
			return;

		long endTime = this.endTime;
		final double level = getValue();

		if(this.animStartTime != -1){
			final long timeLeft = this.animStartTime + this.animDuration - System.currentTimeMillis();

			if(timeLeft > 0){
				final long totalTime = this.endTime - this.animFromTime;

				// With 1000 ms duration and 250 ms left, the shown end lies 75% of the way from
				// the old end to the new one.
				endTime = this.animFromTime + (long) (totalTime * (1.0 - (double) timeLeft / this.animDuration));
			}else
				this.animStartTime = -1;
		}

		// The bar empties one second before the real end, while the level still uses the unshifted
		// value.
		endTime -= 1000;

		final double exp = (double) (endTime - System.currentTimeMillis()) / (endTime - this.startTime);

		// update player
		for(Player player: players){
			player.setLevel(Math.max((int) level, 0));
			player.setExp(Math.min(Math.max((float) exp, 0f), 1f));
		}
	}

	public double getValue(){
		return (this.endTime - System.currentTimeMillis()) / 1000d;
	}

	public void setValue(final double seconds){
		setValueAnimated(seconds, true);
	}

	public void setValueAnimated(final double seconds, final boolean hardChange){
		if(!hardChange){
			this.animStartTime = System.currentTimeMillis();
			this.animFromTime = this.endTime;
			this.animDuration = 1000;
		}

		this.endTime = System.currentTimeMillis() + (long) (seconds * 1000);
		this.lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Lets the time since the last update count speed times: with speed 2 every real second takes
	 * two seconds off the countdown, with 1 it runs in real time, with 0.5 at half the pace.
	 */
	public void update(final double speed){
		final long now = System.currentTimeMillis();

		// Example: speed 0.5 with 1000 ms since the last call moves endTime 500 ms later.
		if(this.lastUpdateTime != -1 && speed != 1D)
			this.endTime -= (long) ((now - this.lastUpdateTime) * (speed - 1D));

		this.lastUpdateTime = now;
	}

}
