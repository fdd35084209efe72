/*
 * HologramContext whose methods all do nothing: getViewers returns null, and runSync and
 * synchronize drop the given runnable without running it.
 */
package de.ralvoria.bedwars;

import java.util.List;

import org.bukkit.entity.Player;

public class NoOpHologramListener implements HologramContext {

	@Override
	@Deprecated
	public List<Player> getViewers(){
		return null;
	}

	@Override
	@Deprecated
	public void synchronize(Runnable run){}

	@Override
	public void runSync(Runnable run){}

	@Override
	public void tick(){}

	@Override
	public void onInteract(Player p){}

	@Override
	public void onAttack(Player p, float damage){}
}
