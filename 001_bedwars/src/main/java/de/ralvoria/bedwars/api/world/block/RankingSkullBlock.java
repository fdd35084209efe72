package de.ralvoria.bedwars.api.world.block;

/**
 * A skull that shows the head of the player on a place of the ranking.
 */
public interface RankingSkullBlock extends SpecialBlock {
	
	/**
	 * The place of the ranking, starting at 1.
	 */
	int getPlace();
	
	/**
	 * Takes the place counted from 1, as getPlace returns it.
	 */
	void setPlace(int place);
}
