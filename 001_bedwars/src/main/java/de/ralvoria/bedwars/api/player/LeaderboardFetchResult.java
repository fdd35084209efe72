package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * The players on a range of ranks of a leaderboard. Index 0 holds the player on the first rank of
 * the range; ranks without a player hold null.
 */
public class LeaderboardFetchResult {
	
	private final PlayerStatSet statSet;
	private final int minRank, maxRank;
	/**
	 * Both arrays are indexed by rank minus minRank, so each needs maxRank - minRank + 1 entries.
	 * They are kept as passed.
	 */
	private final PlayerStats[] stats;
	private final PlayerProperties[] properties;
	
	public LeaderboardFetchResult(PlayerStatSet statSet, int minRank, int maxRank, PlayerStats[] stats, PlayerProperties[] properties){
		this.statSet = statSet;
		this.minRank = minRank;
		this.maxRank = maxRank;
		this.stats = stats;
		this.properties = properties;
	}
	
	public PlayerStatSet getStatSet(){
		return this.statSet;
	}
	
	public int getMinRank(){
		return this.minRank;
	}
	
	public int getMaxRank(){
		return this.maxRank;
	}
	
	public @Nullable PlayerStats getStats(int rank){
		return this.stats[toIndex(rank)];
	}
	
	public @Nullable PlayerProperties getProperties(int rank){
		return this.properties[toIndex(rank)];
	}
	
	/**
	 * E.g. minRank 11 and maxRank 20: rank 11 maps to index 0, rank 20 to index 9, and rank 21
	 * throws.
	 */
	private int toIndex(int rank){
		if(rank < this.minRank || rank > this.maxRank)
			throw new IndexOutOfBoundsException("Rank " + rank + " is outside of " + this.minRank + ".." + this.maxRank);
		
		return rank - this.minRank;
	}
}
