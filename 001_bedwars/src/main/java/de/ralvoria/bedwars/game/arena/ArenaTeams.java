package de.ralvoria.bedwars.game.arena;

public class ArenaTeams {
}
