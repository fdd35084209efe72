package de.ralvoria.bedwars.api.game.upgrade;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A trap that a team bought and that waits in the team's queue until an enemy sets it off.
 */
public class QueuedTrap {

	private final UpgradeLevel level;
	private final UUID buyerUUID;

	public QueuedTrap(UpgradeLevel level, Player buyer){
		// Only the UUID is kept, so the trap holds no reference to the Player once the buyer
		// leaves.
		this(level, buyer.getUniqueId());
	}

	public QueuedTrap(UpgradeLevel level, UUID buyerUUID){
		// With these checks, getLevel and getBuyerUUID never return null.
		if(level == null || buyerUUID == null)
			throw new IllegalArgumentException("level and buyer must not be null");

		this.level = level;
		this.buyerUUID = buyerUUID;
	}

	public UpgradeLevel getLevel(){
		return this.level;
	}

	/**
	 * The player who bought the trap.
	 */
	public UUID getBuyerUUID(){
		return this.buyerUUID;
	}
}
