/*
 * Base for placeholders about the arena a player is in or voting on. It prefixes the identifier,
 * so "name" becomes "playerarena-name", and resolves the arena. compute is called only when an
 * arena is found; otherwise the configured not-inside-arena text is returned.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public abstract class PlayerArenaPlaceholder extends Placeholder {

	public PlayerArenaPlaceholder(String identifier){
		super("playerarena-" + identifier);
	}

	@Override
	public boolean isArenaIndependent(){
		return true;
	}

	@Override
	public String evaluate(Player player){
		final Arena arena = BedwarsGlobals.getArenaOfPlayerOrVoting(player, true);

		return arena != null ? compute(player, arena): ConfigValue.placeholderapi_not_inside_arena;
	}

	protected abstract String compute(Player player, Arena arena);
}
