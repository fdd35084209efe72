/*
 * Game events for which currency hooks reward a player.
 */
package de.ralvoria.bedwars;

public enum PlayerStatEvent {
    
    WIN,
    LOSE,
    BED_DESTROY,
    KILL_PLAYER,
    KILL_PLAYER_FINAL,
    KILL_PLAYER_LAST_IN_TEAM,
}
