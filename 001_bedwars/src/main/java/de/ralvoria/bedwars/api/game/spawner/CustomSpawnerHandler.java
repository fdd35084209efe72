package de.ralvoria.bedwars.api.game.spawner;

import org.bukkit.plugin.Plugin;

/**
 * The older name of {@link CustomDropTypeHandler}, kept for add-ons that extend it.
 */
@Deprecated
public abstract class CustomSpawnerHandler extends CustomDropTypeHandler {

	public CustomSpawnerHandler(String id, Plugin plugin){
		super(id, plugin);
	}
}
