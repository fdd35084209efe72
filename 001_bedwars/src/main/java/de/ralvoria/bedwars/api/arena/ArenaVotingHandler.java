/*
 * Declares the voting of one arena: each player's choice among the pool's arenas can be read, set
 * or unset, and the voters of any arena listed.
 */
package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;

import org.bukkit.entity.Player;

public interface ArenaVotingHandler {

	Arena getArena();

	Collection<Arena> getActivePool();

	Collection<Arena> getTotalPool();

	Collection<Player> getVoters(Arena arena);

	Arena getChoice(Player player);

	boolean setChoice(Player player, @Nullable Arena newArena);

	boolean unsetChoice(Player player);

	void updateActivePool();
}
