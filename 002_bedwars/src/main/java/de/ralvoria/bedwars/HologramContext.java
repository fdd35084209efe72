/*
 * Callbacks a hologram skin gets from its owner: viewers, task scheduling, ticking and player
 * interaction.
 */
package de.ralvoria.bedwars;

import java.util.List;

import org.bukkit.entity.Player;

public interface HologramContext {

	List<Player> getViewers();

	void synchronize(Runnable callback);

	void runSync(Runnable task);

	void tick();

	void onInteract(Player viewer);

	void onAttack(Player attacker, float damage);
}
