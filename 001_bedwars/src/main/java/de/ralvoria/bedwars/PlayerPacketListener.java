package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;

/**
 * Gets told about the packets of one player that a PlayerPacketManager intercepts, and may filter
 * some of them.
 */
public interface PlayerPacketListener {

	/**
	 * The player right-clicked the entity (possibly a fake one that only exists in packets).
	 */
	void onInteractAt(Player player, int entityId);

	/**
	 * The player left-clicked the entity.
	 */
	void onAttack(Player player, int entityId);

	/**
	 * Whether the health/food update packet shall be dropped.
	 */
	boolean filterMove(Player player, float health, int food, float saturation);

	/**
	 * Whether the health packet shall be dropped.
	 */
	boolean filterHealth(Player player, float health);

	/**
	 * The time of day to send instead of the given one.
	 */
	Long filterTimestamp(Player player, long totalWorldTime, long timeOfDay);

	/**
	 * Whether the packets to the player are held back for now.
	 */
	boolean isBlocked(Player player);

	/**
	 * Packets held back for the player may be sent now.
	 */
	void flushPending(Player player);

	/**
	 * The value of a game state change packet to send instead, or null to drop the packet.
	 */
	@Nullable Float filterValue(Player player, int reason, float value);
}
