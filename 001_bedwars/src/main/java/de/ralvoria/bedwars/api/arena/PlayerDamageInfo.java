package de.ralvoria.bedwars.api.arena;

import java.time.Duration;
import java.time.Instant;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The last damage a player took from another player. It counts (e.g. for kill credit) only for a
 * short while.
 */
public class PlayerDamageInfo {

	/**
	 * How long a damage counts.
	 */
	public static final Duration VALIDITY = Duration.ofSeconds(10);

	private final Player damager;
	private final EntityDamageEvent event;
	private final Instant time;

	public PlayerDamageInfo(Player damager, EntityDamageEvent event, Instant time){
		// All three are required, so the getters never return null.
		if(damager == null || event == null || time == null)
			throw new IllegalArgumentException("damager, event and time must not be null");

		this.damager = damager;
		this.event = event;
		this.time = time;
	}

	/**
	 * @param timeMillis when it happened, in milliseconds since the epoch
	 */
	public PlayerDamageInfo(Player damager, EntityDamageEvent event, long timeMillis){
		// Same as the Instant form, with the time given as milliseconds since the epoch, e.g.
		// System.currentTimeMillis() for now.
		this(damager, event, Instant.ofEpochMilli(timeMillis));
	}

	public Player getDamager(){
		return this.damager;
	}

	public EntityDamageEvent getEvent(){
		return this.event;
	}

	public Instant getTime(){
		return this.time;
	}

	/**
	 * Whether the damage is too long ago to count.
	 */
	public boolean isOutdated(){
		// Strictly greater, so a hit exactly 10 seconds ago still counts. A time in the future
		// gives a negative duration and is never outdated.
		return Duration.between(this.time, Instant.now()).compareTo(VALIDITY) > 0;
	}
}
