package de.ralvoria.bedwars.api.arena.picker.condition.variable;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.plugin.Plugin;

/**
 * A named property of an arena (its name, status, player count, ...) that conditions compare.
 */
public abstract class ArenaConditionVariable<T extends ArenaConditionVariableValue<?>> {

	private final Plugin plugin;
	private final String name;
	/**
	 * The class of the values both getValue methods return.
	 */
	private final Class<T> valueClass;

	public ArenaConditionVariable(Plugin plugin, String name, Class<T> valueClass){
		// All three are required; name is what a condition refers to, e.g. players in players>=2.
		if(plugin == null || name == null || valueClass == null)
			throw new IllegalArgumentException("plugin, name and valueClass must not be null");

		this.plugin = plugin;
		this.name = name;
		this.valueClass = valueClass;
	}

	public Plugin getPlugin(){
		return this.plugin;
	}

	/**
	 * The name with which conditions refer to the variable.
	 */
	public String getName(){
		return this.name;
	}

	public Class<T> getValueClass(){
		return this.valueClass;
	}

	/**
	 * PLUGIN unless it is one of the plug-in's own variables.
	 */
	public ArenaConditionVariableType getType(){
		return ArenaConditionVariableType.PLUGIN;
	}

	public abstract T getValue(Arena arena);

	public abstract T getValue(RemoteArena arena);
}
