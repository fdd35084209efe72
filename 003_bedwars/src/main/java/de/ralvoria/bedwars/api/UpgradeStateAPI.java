package de.ralvoria.bedwars.api;

/**
 * Gives the arena and team an upgrade state belongs to.
 */
public interface UpgradeStateAPI {

    Arena getArena();

    Team GetTeam();
}
