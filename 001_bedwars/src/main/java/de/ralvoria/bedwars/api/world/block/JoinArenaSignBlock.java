package de.ralvoria.bedwars.api.world.block;

/**
 * A sign that shows an arena and adds players to it who click it.
 */
public interface JoinArenaSignBlock extends SpecialBlock {
	
	/**
	 * The arena is referred to by its name, not by an object.
	 */
	String getArenaName();
	
	void setArenaName(String arenaName);
}
