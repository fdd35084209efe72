/*
 * A player who watches an arena, with the reason and the time they began. kick takes a
 * KickSpectatorReason, whose flags say whether the stored inventory, leave message and hub
 * teleport apply.
 */
package de.ralvoria.bedwars.api.game.spectator;

import de.ralvoria.bedwars.api.arena.Arena;

import java.time.Instant;

import org.bukkit.entity.Player;

public interface Spectator {

	Arena getArena();

	boolean isPresent();

	boolean kick(KickSpectatorReason forceReason);

	Player getPlayer();

	SpectateReason getReason();

	Instant getEnterTime();
}
