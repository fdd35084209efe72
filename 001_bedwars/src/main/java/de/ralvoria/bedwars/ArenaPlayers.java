package de.ralvoria.bedwars;

public class ArenaPlayers {
}
