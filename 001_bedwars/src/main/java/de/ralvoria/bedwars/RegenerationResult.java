/*
 * Immutable outcome of one regeneration: success flag, failure reason, and elapsed time.
 */
package de.ralvoria.bedwars;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter @EqualsAndHashCode @ToString
public class RegenerationResult {
	
	static final String CANCELLED = "Cancelled";
	
	private final boolean success;
	private final String failReason;
	private final Duration duration;
	
	/**
	 * Failure with a zero duration.
	 */
	public RegenerationResult(String failReason){
		this(false, failReason, Duration.ZERO);
	}
	
	/**
	 * Cancellation is detected only by the exact CANCELLED reason on a failed result.
	 */
	public boolean isCancelled(){
		return !this.success && CANCELLED.equals(this.failReason);
	}
}
